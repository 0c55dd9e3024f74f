/*
 * Builds the conditions of a rollover request through chained setters; it serializes as
 * {"conditions":{...}} with unset conditions omitted, e.g. setMaxAge("7d").setMaxDocs(1000L) gives
 * {"conditions":{"max_age":"7d","max_docs":1000}}.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class RolloverSettings {

    @JsonProperty("conditions")
    private Conditions conditions = new Conditions();

    /**
     * @param maxAge e.g. "7d"
     */
    public RolloverSettings setMaxAge(String maxAge) {
        conditions.maxAge = maxAge;
        return this;
    }

    /**
     * Passing null removes the condition from the body.
     */
    public RolloverSettings setMaxDocs(Long maxDocs) {
        conditions.maxDocs = maxDocs;
        return this;
    }

    /**
     * @param maxSize e.g. "50gb"
     */
    public RolloverSettings setMaxSize(String maxSize) {
        conditions.maxSize = maxSize;
        return this;
    }

    /**
     * NON_NULL here omits each condition never set, leaving {} when none is.
     */
    @JsonTypeName
    @JsonInclude(Include.NON_NULL)
    class Conditions {

        @JsonProperty("max_age")
        private String maxAge;
        @JsonProperty("max_docs")
        private Long maxDocs;
        @JsonProperty("max_size")
        private String maxSize;

    }

}
