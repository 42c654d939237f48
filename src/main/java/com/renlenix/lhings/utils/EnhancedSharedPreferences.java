/*
 * Reads one named SharedPreferences file of the application context and hands out EnhancedEditor
 * for writes. Doubles are decoded from their stored long bits and JSON objects from their stored
 * text, so this class and EnhancedEditor must keep the same encodings.
 */
package com.renlenix.lhings.utils;

import android.content.SharedPreferences;

import com.renlenix.lhings.controllers.PlugLhings;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application's SharedPreferences, with doubles and JSON objects besides the plain types.
 * Doubles are kept as the long of their bits, JSON objects as their text.
 */
public class EnhancedSharedPreferences {

	private final SharedPreferences prefs;

	private EnhancedSharedPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * Needs PlugLhings.onCreate to have run, since the context comes from it; each call wraps a
	 * new instance.
	 */
	public static EnhancedSharedPreferences getSharedPreferences(String name, int mode) {
		return new EnhancedSharedPreferences(PlugLhings.getContext().getSharedPreferences(name, mode));
	}

	public EnhancedEditor edit() {
		return new EnhancedEditor(prefs.edit());
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public double getDouble(String key, double defValue) {
		// The default is encoded the same way, so an absent key gives defValue back unchanged: 1.5
		// goes to its bits and back to 1.5.
		return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToRawLongBits(defValue)));
	}

	public JSONObject getJson(String key, JSONObject defValue) throws JSONException {
		// An absent key gives defValue; stored text that is not a JSON object throws
		// JSONException.
		String json = prefs.getString(key, null);
		return json == null ? defValue : new JSONObject(json);
	}

	public Map<String, ?> getAll() {
		return prefs.getAll();
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}
}
