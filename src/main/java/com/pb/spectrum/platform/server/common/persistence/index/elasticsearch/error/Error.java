/*
 * Reads the error object of an error response, keeping type and reason; ignoreUnknown skips every
 * other field, such as root_cause, so extra server fields do not break deserialization.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.error;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.io.Serializable;

/**
 * The error object of an error response
 */
@JsonTypeName
@JsonIgnoreProperties(ignoreUnknown = true)
public class Error implements Serializable {

    @JsonProperty("type")
    private String type;
    @JsonProperty("reason")
    private String reason;

    /**
     * @return the error type, e.g. "resource_already_exists_exception"
     */
    public String getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }
}
