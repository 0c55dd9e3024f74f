/*
 * Unchecked wrapper for index client failures, built from either a cause or a message.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch;

import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;

public class ClientException extends SpectrumRuntimeException {

    public ClientException(Throwable cause) {
        super(cause);
    }

    public ClientException(String message) {
        super(message);
    }
}
