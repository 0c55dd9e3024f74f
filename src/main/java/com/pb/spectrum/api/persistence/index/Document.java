package com.pb.spectrum.api.persistence.index;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances are stored in an index
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Document {

    String indexName();

    int shards() default 1;

    int replicas() default 0;

    boolean dynamicMapping() default true;
}
