/*
 * Member-less marker annotation, retained at runtime so reflection can detect it.
 */
package com.renlenix.lhings.model.actions;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Payload {
}
