/*
 * Runtime-retained method annotation describing an audited event; no element has a default, so
 * each use must set module, level, event, objectId, objectType and exceptionConvertsToError.
 */
package com.pb.spectrum.api.audit.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an operation as an audited event
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {

    String module();

    AuditLogger.Level level();

    String event();

    boolean exceptionConvertsToError();

    String objectId();

    String objectType();
}
