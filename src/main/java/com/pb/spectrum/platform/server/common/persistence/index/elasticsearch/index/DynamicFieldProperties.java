/*
 * Mapping entry for a field whose sub-fields are not declared in advance.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.HashMap;
import java.util.Map;

@JsonTypeName
@JsonInclude(Include.NON_NULL)
public class DynamicFieldProperties extends FieldProperties {
    /**
     * Defaults to true, and the no-arg constructor keeps that, so the entry serializes as
     * {"dynamic":true,"properties":{}} because neither value is null.
     */
    @JsonProperty("dynamic")
    private boolean dynamic = true;
    @JsonProperty("properties")
    private Map<String,FieldProperties> properties = new HashMap<>();

    public DynamicFieldProperties() {}
    public DynamicFieldProperties(boolean dynamic) {
        this.dynamic = dynamic;
    }
}
