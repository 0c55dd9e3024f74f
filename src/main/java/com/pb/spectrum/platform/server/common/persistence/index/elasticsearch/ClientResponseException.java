/*
 * Wraps an OpenSearch ResponseException, keeping its message and parsing the HTTP response body as
 * JSON into a ResponseError. With no body, or when reading or parsing throws IOException (which
 * covers Jackson's parse errors), the response is a new empty ResponseError. The constructor is
 * package-private.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.error.ResponseError;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.opensearch.client.ResponseException;

public class ClientResponseException extends SpectrumRuntimeException {

    private ResponseError response;

    ClientResponseException(ResponseException cause) {
        super(cause.getMessage());
        try {
            HttpEntity httpEntity = cause.getResponse().getEntity();
            if (httpEntity != null) {
                // A new ObjectMapper is built for each exception. The entity fetched again here is
                // the same one checked above.
                response = new ObjectMapper().readValue(cause.getResponse().getEntity().getContent(),
                        ResponseError.class);
            } else {
                response = new ResponseError();
            }
        } catch (IOException e) {
            // The failure goes to standard error rather than the logger, and the exception is
            // still built with an empty ResponseError.
            e.printStackTrace();
            response = new ResponseError();
        }
    }

    public ResponseError getResponse() {
        return response;
    }
}
