/*
 * Leaf mapping entry holding only the type name taken from a primitive schema type, e.g.
 * {"type":"keyword"}; a null name leaves the object empty under NON_NULL.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
@JsonInclude(Include.NON_NULL)
class PrimitiveFieldProperties extends FieldProperties {
    @JsonProperty("type")
    private String type;

    PrimitiveFieldProperties(String type) {
        this.type = type;
    }
}
