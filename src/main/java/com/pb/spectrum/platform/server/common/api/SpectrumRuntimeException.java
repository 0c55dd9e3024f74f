/*
 * Unchecked exception carrying either a message or a cause, handed straight to RuntimeException.
 */
package com.pb.spectrum.platform.server.common.api;

public class SpectrumRuntimeException extends RuntimeException {

    public SpectrumRuntimeException(String message) {
        super(message);
    }

    public SpectrumRuntimeException(Throwable cause) {
        super(cause);
    }
}
