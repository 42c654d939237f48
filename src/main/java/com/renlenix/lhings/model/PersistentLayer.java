package com.renlenix.lhings.model;

import android.content.Context;

import com.renlenix.lhings.R;
import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.daos.DatabaseHandler;
import com.renlenix.lhings.daos.Device;
import com.renlenix.lhings.utils.EnhancedEditor;
import com.renlenix.lhings.utils.EnhancedSharedPreferences;
import com.renlenix.lhings.utils.NameValueBean;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent layer for saving permanently some data
 * in the application.
 *
 */
public class PersistentLayer {

	/**
	 * These strings are the keys in the stored files. Renaming one makes existing values
	 * unreadable.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	/**
	 * Kept only in memory, not in preferences. It is null until setUUID runs and is lost when the
	 * process ends.
	 */
	private static String UUID;
	private static final String PROPERTY_CONFIGURED = "configured";
	private static final String PROPERTY_LATITUDE = "latitude";
	private static final String PROPERTY_LONGITUDE = "longitude";
	private static final String PROPERTY_RADIUS = "radius";
	private static final String PROPERTY_LAST_EVENT = "last geofence";
	protected Controller ctrl;
	public OnData sendToController;
	private static final String PROPERTY_JSON = "json";
	private static final String PROPERTY_LOGGED = "logged";
	private static final String PROPERTY_USERNAME = "username";
	private static final String PROPERTY_PASSWORD = "password";
	private static final String PROPERTY_APIKEY = "apikey";
	/**
	 * Kept only in memory. It starts at 0 and is never written to preferences.
	 */
	private static int timestamp;
	private static final String PROPERTY_IS_ONLINE = "online";


	/**
	 * Set the official SystemTime time stamp
	 * @param seconds
	 */
	public static void setTimestamp(int seconds) {
		timestamp = seconds;
	}
	/**
	 * Get the current official SystemTime time stamp
	 */
	public static int getTimestamp() {
		return timestamp;
	}

	// --------------------- ****** USERNAME SHARED PREFS ****** ---------------------

	/**
	 * get the preferences of the user
	 * @return the shared preference
	 */
	private static EnhancedSharedPreferences getUserPrefs() {
		// One file, named after this class, holds the user, API key, login, JSON, registration,
		// version, expiration and online values. resetUserPrefs wipes all of them together.
		// Renaming the class changes the file name and leaves earlier values behind.
		return EnhancedSharedPreferences.getSharedPreferences(PersistentLayer.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * set the username in local preference
	 * @param name the username
	 */
	public static void setUsername(String name) {
		EnhancedSharedPreferences prefs = getUserPrefs();
		EnhancedEditor editor = prefs.edit();
		editor.putString(PROPERTY_USERNAME, name);
		editor.commit();
	}

	/**
	 * get the username from shared preference
	 * @return the username
	 */
	public static String getUsername() {
		EnhancedSharedPreferences prefs = getUserPrefs();
		// Returns an empty string when no username was ever stored.
		return prefs.getString(PROPERTY_USERNAME, "");
	}

	/**
	 * set the password in local preference
	 * @param pwd the password
	 */
	public static void setPassword(String pwd) {
		EnhancedSharedPreferences prefs = getUserPrefs();
		EnhancedEditor editor = prefs.edit();
		editor.putString(PROPERTY_PASSWORD, pwd);
		editor.commit();
	}

	/**
	 * get the password from shared preference
	 * @return the password
	 */
	public static String getPassword() {
		EnhancedSharedPreferences prefs = getUserPrefs();
		return prefs.getString(PROPERTY_PASSWORD, "");
	}

	// --------------------- ****** APIKEY SHARED PREFS ****** ---------------------

	/**
	 * set the apikey in local preference
	 * @param key the apikey
	 */
	public static void setApikey(String key) {
		EnhancedSharedPreferences prefs = getUserPrefs();
		EnhancedEditor editor = prefs.edit();
		editor.putString(PROPERTY_APIKEY, key);
		editor.commit();
	}

	/**
	 * get the apikey from shared preference
	 * @return the apikey
	 */
	public static String getApiKey() {
		EnhancedSharedPreferences prefs = getUserPrefs();
		return prefs.getString(PROPERTY_APIKEY, "");
	}

	/**
	 * set the boolean if the user is already logged in the local preference 
	 * @param logged true or false
	 */
	public static void setLogged(boolean logged) {
		EnhancedSharedPreferences prefs = getUserPrefs();
		EnhancedEditor editor = prefs.edit();
		editor.putBoolean(PROPERTY_LOGGED, logged);
		editor.commit();
	}

	/**
	 * get if the user is logged in
	 * @return true if logged in, false if not
	 */
	public static boolean IsLogged() {
		EnhancedSharedPreferences prefs = getUserPrefs();
		return prefs.getBoolean(PROPERTY_LOGGED, false);
	}

	/**
	 * set all the json stats in local preference
	 * @param json the json stats
	 */
	public static void setJSON(JSONObject json) {
		EnhancedSharedPreferences prefs = getUserPrefs();
		EnhancedEditor editor = prefs.edit();
		editor.putJson(PROPERTY_JSON, json);
		editor.commit();
	}

	/**
	 * get the json from local preference
	 * @return the json object
	 * @throws JSONException
	 */
	public static JSONObject getJSON() throws JSONException {
		EnhancedSharedPreferences prefs = getUserPrefs();
		// Returns null when nothing was stored.
		return prefs.getJson(PROPERTY_JSON, null);
	}

	/**
	 * set the registration id in the local preference
	 * @param regid the registration id, the GCM id
	 */
	public static void setRegid(String regid) {
		EnhancedSharedPreferences prefs = getUserPrefs();
		EnhancedEditor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regid);
		editor.commit();
	}

	/**
	 * get the registration id from the local preference
	 * @return the registration id, the GCM id
	 */
	public static String getRegid() {
		EnhancedSharedPreferences prefs = getUserPrefs();
		return prefs.getString(PROPERTY_REG_ID, "");
	}

	/**
	 * set the application's version in the local preference
	 * @param appVersion the app version
	 */
	public static void setAppVersion(int appVersion) {
		EnhancedSharedPreferences prefs = getUserPrefs();
		EnhancedEditor editor = prefs.edit();
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * get the application's version from the local preference
	 * @return the app version
	 */
	public static int getAppVersion() {
		EnhancedSharedPreferences prefs = getUserPrefs();
		// Integer.MIN_VALUE means no version has been stored yet, which sets it apart from any
		// real version code.
		return prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	}

	/**
	 * set the local server expiration time to a long value
	 * @param time the time to be set in MIllis
	 */
	public static void setServerExpirationTime(long time) {
		EnhancedSharedPreferences prefs = getUserPrefs();
		EnhancedEditor editor = prefs.edit();
		editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, time);
		editor.commit();
	}

	/**
	 * get the local server expiration time to a long value
	 * @return the expiration time value in millis
	 */
	public static long getServerExpitationTime() {
		EnhancedSharedPreferences prefs = getUserPrefs();
		// The default is Integer.MIN_VALUE widened to long (-2147483648), not Long.MIN_VALUE. Any
		// check for "not set" must compare against that same value.
		return prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, Integer.MIN_VALUE);
	}

	/**
	 * set the local boolean online
	 * @param online true is online, false is offline
	 */
	public static void setOnline(boolean online) {
		EnhancedSharedPreferences prefs = getUserPrefs();
		EnhancedEditor editor = prefs.edit();
		editor.putBoolean(PROPERTY_IS_ONLINE, online);
		editor.commit();
	}

	/**
	 * get the local boolean online
	 * @return true or false
	 */
	public static boolean isOnline() {
		EnhancedSharedPreferences prefs = getUserPrefs();
		return prefs.getBoolean(PROPERTY_IS_ONLINE, false);
	}

	// --------------------- ****** EVENTS NAMES ****** ---------------------
	private static EnhancedSharedPreferences getEventNames() {
		// This file maps each event name to its on/off flag. Each event's own data lives in a
		// separate file named after the event.
		return EnhancedSharedPreferences.getSharedPreferences("events",
				Context.MODE_PRIVATE);
	}

	/**
	 * this will return an array of the event names that are on/off
	 * @return array of names and boolean on/off
	 */
	public static Map<String,Boolean> getEvents(){
		EnhancedSharedPreferences prefs = getEventNames();
		// Unchecked cast: it only holds while every value in the file is a Boolean.
		// numberOfActiveGeofences depends on the same rule.
		return (Map<String, Boolean>) prefs.getAll();
	}

	/**
	 * this will set an event on/off
	 * @param eventName the name of the event
	 * @param active setting on or off
	 * @return saved? true or false
	 */
	public static boolean setEvent(Object eventName, Boolean active){
		EnhancedSharedPreferences prefs = getEventNames();
		EnhancedEditor editor = prefs.edit();
		// eventName must be a String, or the cast throws ClassCastException.
		editor.putBoolean((String)eventName, active);
		return editor.commit();
	}

	/**
	 * this will return if an event is on/off
	 * @param eventName the name of the event
	 * @return availability of the event on/off
	 */
	public static boolean isEventEnabled(String eventName){
		boolean active = false;
		EnhancedSharedPreferences prefs = getEventNames();
		// Only the two geofence titles are recognised here, compared case-insensitively. Any other
		// name reports false. The lookup key is the resource string itself, so the stored key must
		// match it exactly.
		if(eventName.equalsIgnoreCase(PlugLhings.getStringFromRes(R.string.event_geofence_in_title))){
			active =  prefs.getBoolean(PlugLhings.getStringFromRes(R.string.event_geofence_in_title), false);
		}else if(eventName.equalsIgnoreCase(PlugLhings.getStringFromRes(R.string.event_geofence_out_title))){
			active =  prefs.getBoolean(PlugLhings.getStringFromRes(R.string.event_geofence_out_title), false);
		}
		return active;
	}


	// --------------------- ****** EVENTS DATA TAGS ****** ---------------------
	private static EnhancedSharedPreferences getEventPrefs(String name) {
		// Every event name gets its own preference file.
		return EnhancedSharedPreferences.getSharedPreferences(name,
				Context.MODE_PRIVATE);
	}


	/**
	 * Returns true if Data is saved
	 * @param data
	 * @return
	 */
	public static boolean setEventData(Object data){
		// data must be a NameValueBean, or the cast throws.
		NameValueBean bean = (NameValueBean) data;
		String name = bean.getName(); 
		EnhancedSharedPreferences prefs = getEventPrefs(name);
		EnhancedEditor editor = prefs.edit();

		// Names other than the two geofence data names commit an empty edit. Nothing is stored,
		// but the commit result is still returned.
		if(name.equals(PlugLhings.getStringFromRes(R.string.event_geofence_data_in)) ||
				name.equals(PlugLhings.getStringFromRes(R.string.event_geofence_data_out))){
			// The value must be a double[] with at least three entries: latitude, longitude,
			// radius. Fewer entries throw ArrayIndexOutOfBoundsException.
			double[] geoData = (double[])bean.getValue();
			editor.putDouble(PROPERTY_LATITUDE, geoData[0]);
			editor.putDouble(PROPERTY_LONGITUDE, geoData[1]);
			editor.putDouble(PROPERTY_RADIUS, geoData[2]);
			editor.putBoolean(PROPERTY_CONFIGURED, true);
			// Saving new geofence data resets the last event to false, the OUT state read by
			// getLastGeo.
			editor.putBoolean(PROPERTY_LAST_EVENT, false);
		}
		return editor.commit();

	}

	/**
	 * this will return the data stored in the event's preferences
	 * @return latitude, longitude and radius, or null for an unknown event
	 */
	public static Object getEventData(String name){
		EnhancedSharedPreferences prefs = getEventPrefs(name);
		if(name.equals(PlugLhings.getStringFromRes(R.string.event_geofence_data_in)) ||
				name.equals(PlugLhings.getStringFromRes(R.string.event_geofence_data_out))){
			// NaN marks a value that was never stored. Test it with Double.isNaN, because NaN
			// never equals itself.
			double lat = prefs.getDouble(PROPERTY_LATITUDE, Double.NaN);
			double lon = prefs.getDouble(PROPERTY_LONGITUDE, Double.NaN);
			double rad = prefs.getDouble(PROPERTY_RADIUS, Double.NaN);
			double[] geoData = new double[] {lat, lon, rad};
			return geoData;
		}


		return null;
	}

	/**
	 * this will return the if the event data was configured before by the server
	 * @param name of the event
	 * @return the stored data in boolean
	 */
	public static boolean isEventConfigured(String name){
		EnhancedSharedPreferences prefs = getEventPrefs(name);
		if(name.equals(PlugLhings.getStringFromRes(R.string.event_geofence_data_in)) ||
				name.equals(PlugLhings.getStringFromRes(R.string.event_geofence_data_out))){
			return prefs.getBoolean(PROPERTY_CONFIGURED, false);
		}
		return false;
	}
	
	/**
	 * get last event of a specific event
	 * @param name of the event e.g. geofences
	 * @return true if the last event was IN, false if it was OUT
	 */
	public static boolean getLastGeo(String name){
		// Also returns false when nothing was stored for this name.
		return getEventPrefs(name).getBoolean(PROPERTY_LAST_EVENT, false);
	}
	/**
	 * store last geofence event
	 * @param lastGeo if IN true, if OUT false
	 */
	public static void setLastGeo(String eventName, boolean lastGeo){
		EnhancedSharedPreferences prefs = getEventPrefs(eventName);
		EnhancedEditor editor = prefs.edit();
		editor.putBoolean(PROPERTY_LAST_EVENT, lastGeo);
		editor.commit();
	}

	// --------------------- ****** ACTIONS NAMES ****** ---------------------
	private static EnhancedSharedPreferences getActionsPref() {
		return EnhancedSharedPreferences.getSharedPreferences("actions",
				Context.MODE_PRIVATE);
	}

	/**
	 * this will return an array of the action names that are on/off
	 * @return array of names and boolean on/off
	 */
	public static Map<String,Boolean> getActions(){
		EnhancedSharedPreferences prefs = getActionsPref();
		return (Map<String, Boolean>) prefs.getAll();
	}

	/**
	 * this will set an action on/off
	 * @param name the name of the action
	 * @param active setting on or off
	 * @return saved? true or false
	 */
	public static boolean setActionEnabled(Object name, Boolean active){
		EnhancedSharedPreferences prefs = getActionsPref();
		EnhancedEditor editor = prefs.edit();
		editor.putBoolean((String)name, active);
		return editor.commit();
	}

	/**
	 * this will return if an action is on/off
	 * @param actionName the name of the action
	 * @return availability of the action on/off
	 */
	public static boolean isActionEnabled(String actionName){
		boolean isOn = false;
		EnhancedSharedPreferences prefs = getActionsPref();
		// Only notifications and vibration are recognised; every other name reports false.
		if(actionName.equalsIgnoreCase(PlugLhings.getStringFromRes(R.string.action_notifications_name))){
			isOn =  prefs.getBoolean(PlugLhings.getStringFromRes(R.string.action_notifications_name), false);
		}else if(actionName.equalsIgnoreCase(PlugLhings.getStringFromRes(R.string.action_vibration_name))){
			isOn =  prefs.getBoolean(PlugLhings.getStringFromRes(R.string.action_vibration_name), false);
		}

		return isOn;
	}

	// --------------------- ****** ACTIONS DATA TAGS ****** ---------------------
	private static EnhancedSharedPreferences getActionPrefsData() {
		return EnhancedSharedPreferences.getSharedPreferences("actions_data",
				Context.MODE_PRIVATE);
	}


	/**
	 * Saves the actions data in the persistent layer
	 * @param actions the JSON object of actions that includes the configuration data needed
	 */
	public static void setActionData(JSONObject actions){
		EnhancedSharedPreferences prefs = getActionPrefsData();
		EnhancedEditor editor = prefs.edit();
		try {
			// Keys already stored are kept unchanged. Only keys not yet present are added, so
			// later calls cannot overwrite existing action data.
			Iterator<String> iterator = actions.keys();
			while(iterator.hasNext()){
				String key = iterator.next();
				if(!prefs.contains(key)){
					// getJSONObject throws when a value is not a JSON object. The catch then ends
					// the loop, but keys already put are still committed below.
					editor.putJson(key, actions.getJSONObject(key));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.commit();
	}

	/**
	 * Returns the data of an action
	 * @param actionName the name of the action
	 */
	public static JSONObject getActionData(String actionName) throws JSONException{
		JSONObject actionData = null;
		EnhancedSharedPreferences prefs = getActionPrefsData();
		if(actionName.equalsIgnoreCase(PlugLhings.getStringFromRes(R.string.action_notifications_name))){
			// Stored data missing for a known action yields a placeholder object instead of null.
			// Unknown action names return null.
			actionData = prefs.getJson(actionName, new JSONObject().put("", ""));
		}else if(actionName.equalsIgnoreCase(PlugLhings.getStringFromRes(R.string.action_vibration_name))){
			actionData = prefs.getJson(actionName, new JSONObject().put("", ""));
		}
		return actionData;
	}

	// --------------------- ****** STATS NAMES ****** ---------------------
	private static EnhancedSharedPreferences getStatsPref() {
		return EnhancedSharedPreferences.getSharedPreferences("stats",
				Context.MODE_PRIVATE);
	}

	/**
	 * this will return an array of the stats names that are on/off
	 * @return array of names and boolean on/off
	 */
	public static Map<String,Boolean> getStats(){
		EnhancedSharedPreferences prefs = getStatsPref();
		return (Map<String, Boolean>) prefs.getAll();
	}

	/**
	 * this will set a stat on/off
	 * @param name the name of the stat
	 * @param active setting on or off
	 * @return saved? true or false
	 */
	public static boolean setStatEnabled(Object name, Boolean active){
		EnhancedSharedPreferences prefs = getStatsPref();
		EnhancedEditor editor = prefs.edit();
		editor.putBoolean((String)name, active);
		return editor.commit();
	}

	/**
	 * this will return if a stat is on/off
	 * @param statName the name of the stat
	 * @return availability of the stat on/off
	 */
	public static boolean isStatEnabled(String statName){
		boolean isOn = false;
		EnhancedSharedPreferences prefs = getStatsPref();
		// Only the battery stat is recognised; every other name reports false.
		if(statName.equalsIgnoreCase(PlugLhings.getStringFromRes(R.string.stats_battery_name))){
			isOn =  prefs.getBoolean(PlugLhings.getStringFromRes(R.string.stats_battery_name), false);
		}

		return isOn;
	}

	// --------------------- ****** STATS DATA TAGS ****** ---------------------
	private static EnhancedSharedPreferences getStatsPrefsData() {
		return EnhancedSharedPreferences.getSharedPreferences("stats_data",
				Context.MODE_PRIVATE);
	}


	/**
	 * Saves the stats data in the persistent layer
	 * @param stat the JSON object of stats that includes the configuration data needed
	 */
	public static void setStatData(JSONObject stat){
		EnhancedSharedPreferences prefs = getStatsPrefsData();
		EnhancedEditor editor = prefs.edit();
		try {
			Iterator<String> iterator = stat.keys();
			while(iterator.hasNext()){
				String key = iterator.next();
				// Same rule as setActionData: existing keys are never overwritten, and a
				// non-object value ends the loop.
				if(!prefs.contains(key)){
					editor.putJson(key, stat.getJSONObject(key));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.commit();
	}

	/**
	 * Returns the data of a stat
	 * @param statName the name of the stat
	 */
	public static Object getStatData(String statName) throws JSONException{
		JSONObject statData = null;
		EnhancedSharedPreferences prefs = getStatsPrefsData();
		if(statName.equalsIgnoreCase(PlugLhings.getStringFromRes(R.string.stats_battery_name))){
			// Missing battery data yields an object with an "error" key. Unknown stat names return
			// null.
			statData = prefs.getJson(statName, new JSONObject().put("error", " "));
		}
		return statData;
	}



	/**
	 * Resets the App to the initial state
	 */
	public static void reset(){
		// resetDB must run before resetUserPrefs, because it finds the device by getUsername(),
		// which resetUserPrefs clears.
		resetDB();
		resetStats();
		resetActions();
		resetUserPrefs();
		resetEvents();
	}



	/**
	 * Reset the stats preferences and their data
	 */
	private static void resetStats() {
		EnhancedSharedPreferences prefs = getStatsPref();
		EnhancedEditor edit = prefs.edit();
		edit.clear();
		edit.commit();
		getStatsPrefsData().edit().clear().commit();
	}
	/**
	 * Reset the actions preferences and their data
	 */
	private static void resetActions() {
		EnhancedSharedPreferences prefs = getActionsPref();
		EnhancedEditor edit = prefs.edit();
		edit.clear();
		edit.commit();
		getActionPrefsData().edit().clear().commit();
	}
	/**
	 * Reset user prefs
	 */
	private static void resetUserPrefs() {
		EnhancedSharedPreferences prefs = getUserPrefs();
		EnhancedEditor edit = prefs.edit();
		edit.clear();
		edit.commit();

	}

	/**
	 * Reset the events preferences
	 */
	private static void resetEvents() {
		//clears every pref that is stored with its name
		// EG. geofence_in, geofence_out

		EnhancedSharedPreferences prefsEventNames = getEventNames();
		// Each per-event file is cleared before the names file, because the names file is the only
		// list of those per-event files.
		Set<String> names = prefsEventNames.getAll().keySet();
		Iterator<String> iterator = names.iterator();
		while(iterator.hasNext()){
			EnhancedSharedPreferences prefsEvent = getEventPrefs(iterator.next());
			EnhancedEditor edit = prefsEvent.edit();
			edit.clear();
			edit.commit();
		}

		EnhancedEditor editNames = prefsEventNames.edit();
		editNames.clear();
		editNames.commit();
	}

	/**
	 * Reset the DB
	 */
	private static void resetDB(){
		// Instantiate a new DatabaseHandler
		DatabaseHandler myDB = new DatabaseHandler(PlugLhings.getContext());
		// Instantiate the device
		Device device = myDB.getDevice(null,
				DatabaseHandler.usernameColumn(), 
				getUsername());
		// Delete the device
		myDB.deleteDevice(device);
	}

	/**
	 * get the device name
	 * @return
	 */
	public static String getDeviceName(){
		// A fixed name, not read from the device.
		return "PlugLhings";
	}
	/**
	 * Sets the UUID of the device
	 * @param UUIDString
	 */
	public static void setUUID(String UUIDString) {
		UUID = UUIDString;
	}
	/**
	 * Returns the UUID of the device
	 * @return
	 */
	public static String getUUID() {
		return UUID;
	}

	/**
	 * Counts every enabled entry in the events file, whatever its name. A non-Boolean value would
	 * throw ClassCastException.
	 */
	public static int numberOfActiveGeofences() {
		int active = 0;
		EnhancedSharedPreferences prefs = getEventNames();
		Map<String,Boolean> events = (Map<String, Boolean>) prefs.getAll();
		Iterator<String> iterator = events.keySet().iterator();
		while(iterator.hasNext()){
			if(events.get(iterator.next()).booleanValue()){
				active++;
			}
		}
		
		return  active;
	}



}
