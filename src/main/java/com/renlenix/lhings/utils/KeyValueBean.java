/*
 * Pairs an integer key with a value of any type, and can be built empty and filled in later
 * through its setters.
 */
package com.renlenix.lhings.utils;

/**
 * A result code (ControllerProtocol M_* key) with its content.
 */
public class KeyValueBean {

	private int key;
	private Object value;

	public KeyValueBean() {
	}

	public KeyValueBean(int key, Object value) {
		this.key = key;
		this.value = value;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
