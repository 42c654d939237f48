/*
 * Provides device statistics as static methods marked with @Stat, and builds a JSON descriptor of
 * them by reflecting over this class's own declared methods.
 */
package com.renlenix.lhings.model.stats;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.renlenix.lhings.controllers.PlugLhings;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class Stats {
	
	/**
	 * Each annotated method adds an entry keyed by its name, e.g. "BATTERY STATUS" → {name,
	 * modifiable: false, type: "string"}. A repeated name overwrites the earlier entry.
	 */
	@SuppressLint("DefaultLocale") public static JSONObject getStatsDescriptor() {
		JSONObject statsDescription =  new JSONObject();
		Boolean modifiable = false;
		
		Method[] methods = Stats.class.getDeclaredMethods();
		for(Method m : methods) {
			if(m.isAnnotationPresent(Stat.class)) {
				Stat statAnnotation = m.getAnnotation(Stat.class);
				JSONObject tmp = new JSONObject();
				try {
					tmp.put("name", statAnnotation.name());
					tmp.put("modifiable", modifiable );
					tmp.put("type", statAnnotation.type().toLowerCase());
					statsDescription.put(statAnnotation.name(), tmp);
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		}		
		
		return statsDescription;
	}
	
	/**
	 * Returns the battery level of the device (0 - 100).
	 */
	@Stat(name = "BATTERY STATUS",type = "string")
	public static String battery() {
		// Passing a null receiver returns the sticky battery intent without registering anything.
		Intent batteryIntent = PlugLhings.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		  int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		  int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		  // Fall back to 50 when the level is not available.
		  if(level == -1 || scale == -1) {
		    return Float.toString(50.0f);
		  }
		  
		  // Example: a level of 45 on a scale of 50 gives 45/50 × 100 = 90.0, which returns
		  // "90.0".
		  return Float.toString(((float) level / (float) scale) * 100.0f);
	}	
}
