/*
 * Builds a Search from an optional QueryBuilder; without one the query is null and NON_NULL leaves
 * it out of the body.
 */
package com.pb.spectrum.api.persistence.index.search;

public class SearchBuilder {

    private QueryBuilder queryBuilder;

    public static SearchBuilder builder() {
        return new SearchBuilder();
    }

    public SearchBuilder query(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
        return this;
    }

    public Search build() {
        return new Search(queryBuilder != null ? queryBuilder.build() : null);
    }
}
