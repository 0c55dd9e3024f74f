/*
 * Body of a count request holding only the query; NON_NULL drops a null query, leaving {} which
 * counts every document.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.count;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.api.persistence.index.search.Query;

@JsonTypeName
@JsonInclude(Include.NON_NULL)
public class Count {

    @JsonProperty("query")
    private Query query;

    public Count(Query query) {
        this.query = query;
    }
}
