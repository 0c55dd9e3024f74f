/*
 * Wraps one raw query clause; @JsonValue makes Jackson write the map itself, so {"match_all":{}}
 * appears unwrapped inside a search or count body.
 */
package com.pb.spectrum.api.persistence.index.search;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

/**
 * One query clause, e.g. {"match_all":{}}
 */
public class Query {

    private Map<String, Object> clause;

    public Query(Map<String, Object> clause) {
        this.clause = clause;
    }

    @JsonValue
    private Map<String, Object> getClause() {
        return clause;
    }

    @Override
    public String toString() {
        return "Query " + clause;
    }
}
