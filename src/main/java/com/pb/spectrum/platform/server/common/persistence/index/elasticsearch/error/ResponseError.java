/*
 * Jackson target for an error response body, holding the error object and the numeric status; it
 * only exposes getters, with no setters.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.error;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.io.Serializable;

@JsonTypeName
public class ResponseError implements Serializable {

    @JsonProperty("error")
    private Error error;
    @JsonProperty("status")
    private int status;

    public Error getError() {
        return error;
    }

    public int getStatus() {
        return status;
    }
}
