/*
 * Search body asking for named aggregations only; it serializes as
 * {"size":0,"aggs":{name:aggregation,...}}.
 */
package com.pb.spectrum.api.persistence.index.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A search body that asks for aggregations only
 */
@JsonTypeName
public class AggregationsSearch {

    /**
     * Zero hits requested, so the response carries aggregation results alone.
     */
    @JsonProperty("size")
    private int size = 0;
    /**
     * Keeps insertion order; reusing a name replaces that aggregation in place.
     */
    @JsonProperty("aggs")
    private Map<String, Aggregation> aggs = new LinkedHashMap<>();

    public AggregationsSearch addAggregation(String name, Aggregation aggregation) {
        aggs.put(name, aggregation);
        return this;
    }

    public Map<String, Aggregation> getAggs() {
        return aggs;
    }
}
