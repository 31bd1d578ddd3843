/*
 * Marker annotation for methods, kept at runtime so reflection can read it; it holds no values.
 */
package com.quanoria.uv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PrivateMethod {
}
