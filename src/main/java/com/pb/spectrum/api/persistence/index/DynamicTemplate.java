package com.pb.spectrum.api.persistence.index;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

/**
 * One dynamic template of an index mapping, written as the template's body
 */
@JsonTypeName
@JsonInclude(Include.NON_NULL)
public class DynamicTemplate {

    @JsonIgnore
    private String name;
    @JsonProperty("match")
    private String match;
    @JsonProperty("match_mapping_type")
    private String matchMappingType;
    @JsonProperty("mapping")
    private Map<String, Object> mapping;

    /**
     * @param name of the template
     * @param match field name pattern, or null
     * @param matchMappingType detected JSON type such as "string", or null
     * @param mapping the mapping given to matching fields, e.g. {"type": "keyword"}
     */
    public DynamicTemplate(String name, String match, String matchMappingType, Map<String, Object> mapping) {
        this.name = name;
        this.match = match;
        this.matchMappingType = matchMappingType;
        this.mapping = mapping;
    }

    public String getName() {
        return name;
    }
}
