/*
 * Body of one alias entry, written under the name is_write_index.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class AliasSettings {

    /**
     * A shared default built by the no-arg constructor, so it serializes is_write_index as false.
     */
    public static final AliasSettings DEFAULT = new AliasSettings();

    @JsonProperty("is_write_index")
    private boolean isWriteIndex;

    public AliasSettings() {
    }

    public AliasSettings(boolean isWriteIndex) {
        this.isWriteIndex = isWriteIndex;
    }
}
