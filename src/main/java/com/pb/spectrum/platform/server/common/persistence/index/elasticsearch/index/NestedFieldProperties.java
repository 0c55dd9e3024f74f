/*
 * Composite mapping entry that also writes type nested, so the child properties are mapped as a
 * nested field rather than a plain object.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

@JsonTypeName
@JsonInclude(Include.NON_NULL)
public class NestedFieldProperties extends CompositeFieldProperties {
    /**
     * A fixed value, with no setter.
     */
    @JsonProperty("type")
    private String type = "nested";

    public NestedFieldProperties(Map<String,FieldProperties> properties) {
        super(properties);
    }
}
