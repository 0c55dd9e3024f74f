/*
 * Unchecked wrapper that carries only a cause, so callers need not declare it.
 */
package com.pb.spectrum.api.persistence.index;

public class IndexException extends RuntimeException {

    public IndexException(Throwable cause) {
        super(cause);
    }
}
