package com.renlenix.lhings.model.actions;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Retained at runtime so that getActionDescriptor can find it by reflection on the methods of
 * Actions.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Action {
	/**
	 * @return Name of the action
	 */
	String name();
	
	/**
	 * @return Description of what the action does
	 */
	String description();
	
	/**
	 * @return Array with the name of the arguments
	 */
	String[] argumentNames();
	
	/**
	 * @return Arguments' types
	 */
	String[] argumentsTypes();
}
