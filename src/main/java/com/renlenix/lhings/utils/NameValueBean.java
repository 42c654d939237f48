package com.renlenix.lhings.utils;

/**
 * A name with its content, such as an event name with its configuration data.
 */
public class NameValueBean {

	private String name;
	private Object value;

	public NameValueBean(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
