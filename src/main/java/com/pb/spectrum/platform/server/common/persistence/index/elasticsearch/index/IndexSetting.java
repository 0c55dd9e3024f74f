/*
 * A standalone pair of shard and replica counts, written under the same JSON names as
 * IndexSettings.Settings.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
@JsonInclude(Include.NON_NULL)
public class IndexSetting {

    /**
     * Both counts are ints, so NON_NULL never drops them and a zero is still written.
     */
    @JsonProperty("number_of_shards")
    private int shards;
    @JsonProperty("number_of_replicas")
    private int replicas;

    public IndexSetting(int shards, int replicas) {
        this.shards = shards;
        this.replicas = replicas;
    }

}
