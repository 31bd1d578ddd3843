/*
 * Method annotation kept at runtime for reflection, with one optional string value that is empty
 * when omitted.
 */
package com.quanoria.uv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PublicMethod {

    String value() default "";
        
}
