package com.pb.spectrum.api.persistence.index;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that is mapped in the index
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Field {

    /**
     * @return the field name in the index, the Java name when empty
     */
    String name() default "";

    /**
     * @return "nested", "object", "dynamic" or an index type such as "keyword"; taken from the Java type when empty
     */
    String type() default "";

    /**
     * @return the class whose fields a nested or object field holds, the field's type when void
     */
    Class<?> fieldClass() default void.class;
}
