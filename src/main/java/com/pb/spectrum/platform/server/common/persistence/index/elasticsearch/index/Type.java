/*
 * Builds a type-level mapping from schema field types. addField converts each IndexFieldType into
 * a FieldProperties tree stored under its name, next to a dynamic flag. The flag is a primitive,
 * so it is always serialized, as false by default. Primitive and composite types follow the same
 * rules as in MappingSettings.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.platform.server.common.persistence.index.schema.CompositeIndexFieldType;
import com.pb.spectrum.platform.server.common.persistence.index.schema.IndexField;
import com.pb.spectrum.platform.server.common.persistence.index.schema.IndexFieldType;
import com.pb.spectrum.platform.server.common.persistence.index.schema.PrimitiveIndexFieldType;

import java.util.HashMap;
import java.util.Map;

@JsonTypeName
@JsonInclude(Include.NON_NULL)
public class Type {

    @JsonProperty("dynamic")
    private boolean dynamic;
    @JsonProperty("properties")
    private Map<String, FieldProperties> properties = new HashMap<>();

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public void addField(String name, IndexFieldType type) {
        assert name != null : "name cannot be null";
        // A repeated name overwrites the earlier entry.
        properties.put(name, getFieldProperties(name, type));
    }

    /**
     * Recurses through composite children, keying each entry by its field name. Any type other
     * than primitive or composite maps to null, and that null is stored as the field's entry.
     */
    private FieldProperties getFieldProperties(String name, IndexFieldType type) {
        assert name != null : "name cannot be null";
        FieldProperties fieldProperties = null;
        if (type instanceof PrimitiveIndexFieldType) {
            fieldProperties = new PrimitiveFieldProperties(((PrimitiveIndexFieldType) type).getTypeName());
        } else if (type instanceof CompositeIndexFieldType) {
            Map<String, FieldProperties> childProperties = new HashMap<>();
            for (IndexField indexField : ((CompositeIndexFieldType) type).getFields()) {
                childProperties.put(indexField.getFieldName(),
                        getFieldProperties(indexField.getFieldName(), indexField.getIndexFieldType()));
            }
            // isNested picks the subclass that adds type nested; otherwise the children sit under
            // a plain properties object.
            if(((CompositeIndexFieldType) type).isNested()) {
                fieldProperties = new NestedFieldProperties(childProperties);
            } else {
                fieldProperties = new CompositeFieldProperties(childProperties);
            }
        }

        return fieldProperties;
    }
}
