/*
 * Search body of a query plus optional paging. The setters store from and size as given, but
 * Jackson reads them only through the private getters, which pass them through ifSet; with
 * NON_NULL, a null query or unset paging is left out of the body.
 */
package com.pb.spectrum.api.persistence.index.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A search body; from and size are left out when unset or negative
 */
@JsonTypeName
@JsonInclude(Include.NON_NULL)
public class Search {

    @JsonProperty("query")
    private Query query;
    private Long from;
    private Long size;

    public Search(Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    @JsonProperty("from")
    private Long getFromIfSet() {
        return ifSet(from);
    }

    @JsonProperty("size")
    private Long getSizeIfSet() {
        return ifSet(size);
    }

    /**
     * Null or negative becomes null and is then omitted: from -1 drops the key, while 0 is kept as
     * "from":0.
     */
    private static Long ifSet(Long value) {
        return (value != null && value >= 0) ? value : null;
    }

    /**
     * Shows the raw stored values, including negatives that the body would omit.
     */
    @Override
    public String toString() {
        return "Search [query=" + query + ", from=" + from + ", size=" + size + "]";
    }
}
