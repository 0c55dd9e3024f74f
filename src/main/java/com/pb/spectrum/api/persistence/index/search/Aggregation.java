package com.pb.spectrum.api.persistence.index.search;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Map;

/**
 * One aggregation of a field, e.g. ("max", "age") written as {"max":{"field":"age"}}
 */
public class Aggregation {

    private String type;
    private String field;
    private JsonNode result;

    public Aggregation(String type, String field) {
        this.type = type;
        this.field = field;
    }

    @JsonValue
    private Map<String, Object> getBody() {
        return Collections.singletonMap(type, Collections.singletonMap("field", field));
    }

    /**
     * @return the response's node for this aggregation, e.g. {"value":42.0}
     */
    public JsonNode getResult() {
        return result;
    }

    public void setResult(JsonNode result) {
        this.result = result;
    }
}
