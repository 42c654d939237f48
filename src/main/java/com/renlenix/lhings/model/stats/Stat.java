/*
 * Runtime annotation that Stats reads through reflection to describe each stat method.
 */
package com.renlenix.lhings.model.stats;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Stat {
	String name();
	String type();
}
