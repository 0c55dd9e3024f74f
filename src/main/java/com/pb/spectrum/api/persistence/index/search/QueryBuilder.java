/*
 * Fluent builder holding one query; build() returns null until a clause method such as matchAll()
 * runs, and later calls replace earlier ones.
 */
package com.pb.spectrum.api.persistence.index.search;

import java.util.Collections;

public class QueryBuilder {

    private Query query;

    public static QueryBuilder builder() {
        return new QueryBuilder();
    }

    /**
     * Matches every document
     */
    public QueryBuilder matchAll() {
        query = new Query(Collections.singletonMap("match_all", Collections.emptyMap()));
        return this;
    }

    public Query build() {
        return query;
    }
}
