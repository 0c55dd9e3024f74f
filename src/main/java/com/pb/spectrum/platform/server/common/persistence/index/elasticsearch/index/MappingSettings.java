/*
 * Builds an index's mapping body from schema field types. addField converts each IndexFieldType
 * into a FieldProperties tree stored under its name, and addDynamicTemplate appends named
 * templates in call order. getFieldProperties picks a primitive, composite, nested or dynamic
 * entry by the runtime type, recursing through composite children. The dynamic flag is a
 * primitive, so it is always serialized, as false unless setDynamic is called.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.api.persistence.index.DynamicTemplate;
import com.pb.spectrum.platform.server.common.persistence.index.schema.CompositeIndexFieldType;
import com.pb.spectrum.platform.server.common.persistence.index.schema.DynamicIndexFieldType;
import com.pb.spectrum.platform.server.common.persistence.index.schema.IndexField;
import com.pb.spectrum.platform.server.common.persistence.index.schema.IndexFieldType;
import com.pb.spectrum.platform.server.common.persistence.index.schema.PrimitiveIndexFieldType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonTypeName
@JsonInclude(Include.NON_NULL)
public class MappingSettings {
    @JsonProperty("properties")
    private Map<String, FieldProperties> properties = new HashMap<>();
    @JsonProperty("dynamic")
    private boolean dynamic;
    /**
     * Stays null until the first template is added, so the key is left out of the JSON until then.
     */
    @JsonProperty("dynamic_templates")
    private List<Map<String, DynamicTemplate>> dynamicTemplates;

    public void setDynamic(boolean value) {
        this.dynamic = value;
    }

    public void addField(String name, IndexFieldType type) {
        assert name != null : "name cannot be null";
        // A name already present is replaced, not merged.
        properties.put(name, getFieldProperties(name, type));
    }

    public void addDynamicTemplate(String name, DynamicTemplate template) {
        assert name != null : "name cannot be null";
        assert template != null : "template cannot be null";

        // add to dynamic_templates
        Map<String, DynamicTemplate> templateMap = new HashMap<>();
        // Each template is wrapped in its own single-entry map, so the list serializes as an array
        // of one-key objects in the order of the calls.
        templateMap.put(name, template);

        if (dynamicTemplates == null) {
            dynamicTemplates = new ArrayList<>();
        }

        dynamicTemplates.add(templateMap);
    }

    /**
     * Maps a schema type to its mapping entry, and any type outside the three handled kinds yields
     * null. For example, a composite with a child city whose primitive type name is keyword
     * becomes {"properties":{"city":{"type":"keyword"}}}, with "type":"nested" added when isNested
     * is true.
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
            if(((CompositeIndexFieldType) type).isNested()) {
                fieldProperties = new NestedFieldProperties(childProperties);
            } else {
                fieldProperties = new CompositeFieldProperties(childProperties);
            }
        } else if(type instanceof DynamicIndexFieldType) {
            fieldProperties = new DynamicFieldProperties();
        }

        return fieldProperties;
    }
}
