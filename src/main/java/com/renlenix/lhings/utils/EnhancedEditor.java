/*
 * Wraps a SharedPreferences.Editor so that puts can be chained, doubles and JSON objects included,
 * and then written in one commit.
 */
package com.renlenix.lhings.utils;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Editor of EnhancedSharedPreferences.
 */
public class EnhancedEditor {

	private final SharedPreferences.Editor editor;

	/**
	 * Package-private: callers get instances only through EnhancedSharedPreferences.edit.
	 */
	EnhancedEditor(SharedPreferences.Editor editor) {
		this.editor = editor;
	}

	public EnhancedEditor putString(String key, String value) {
		editor.putString(key, value);
		return this;
	}

	public EnhancedEditor putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		return this;
	}

	public EnhancedEditor putInt(String key, int value) {
		editor.putInt(key, value);
		return this;
	}

	public EnhancedEditor putLong(String key, long value) {
		editor.putLong(key, value);
		return this;
	}

	public EnhancedEditor putDouble(String key, double value) {
		// Stores the raw bits of the double as a long, which EnhancedSharedPreferences.getDouble
		// turns back into the same value.
		editor.putLong(key, Double.doubleToRawLongBits(value));
		return this;
	}

	public EnhancedEditor putJson(String key, JSONObject value) {
		// The object is kept as its JSON text; value must not be null.
		editor.putString(key, value.toString());
		return this;
	}

	public EnhancedEditor clear() {
		editor.clear();
		return this;
	}

	/**
	 * Writes synchronously and returns whether the changes reached storage.
	 */
	public boolean commit() {
		return editor.commit();
	}
}
