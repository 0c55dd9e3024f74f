/*
 * Unchecked exception for schema errors, built from either a message or a cause.
 */
package com.pb.spectrum.platform.server.common.persistence.index.schema;

import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;

public class SchemaException extends SpectrumRuntimeException {

  public SchemaException(String message) {
    super(message);
  }

  public SchemaException(Throwable cause) {
    super(cause);
  }
}
