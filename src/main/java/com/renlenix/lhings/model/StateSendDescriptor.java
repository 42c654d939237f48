/*
 * Publishes the device description to the server. handle reads the user's device row from the
 * local database, and writeJSON combines its identity fields with lists of enabled actions, events
 * and stats. The result is POSTed to the device's resource, keyed by its UUID. Each of the three
 * list builders walks a name-to-enabled map from PersistentLayer and keeps only the entries whose
 * flag is true. receive forwards created, moved, unauthorized and no-connection results and
 * ignores anything else.
 */
package com.renlenix.lhings.model;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.daos.DatabaseHandler;
import com.renlenix.lhings.daos.Device;
import com.renlenix.lhings.model.net.SendHTTPS;
import com.renlenix.lhings.utils.KeyValueBean;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Sends the device descriptor to the server over HTTPS and waits for the
 * reply.
 * 
 */
public class StateSendDescriptor extends State {

	public StateSendDescriptor(OnData onData, Controller controller) {
		super(onData, controller);
	}

	@Override
	public void handle(Object obj) {
		// Preparing the message to describe the device
		// Getting the device information
		DatabaseHandler myDB = new DatabaseHandler(PlugLhings.getContext());
		// The row is looked up by username. writeJSON reads from it outside any try block, so a
		// missing row ends handle with an exception before anything is sent.
		Device device = myDB.getDevice(null, DatabaseHandler.usernameColumn(),
				PersistentLayer.getUsername());
		JSONObject descriptor = new JSONObject();
		writeJSON(descriptor, device);

		HttpPost descriptorRequest;
		URI uri;
		try {
			uri = new URI("https://api.plugcloud.example/laas/api/v1/devices/"
					+ device.getDevUUID() + "/");
			descriptorRequest = new HttpPost(uri);
			StringEntity se = new StringEntity(descriptor.toString());
			descriptorRequest.setEntity(se);
			descriptorRequest.setHeader("X-Api-Key",
					PersistentLayer.getApiKey());
			descriptorRequest.setHeader("Accept",
					"application/json");
			descriptorRequest.setHeader("Content-type",
					"application/json");
			// Any failure while building the request, such as a bad URI or an encoding error, is
			// caught below, and nothing is sent.
			new SendHTTPS(this).execute(descriptorRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void receive(KeyValueBean bean) {
		switch (bean.getKey()) {
		case M_RESPONSE_CREATED:
			sendToController.dataReceived(bean);
			break;
		case M_ERROR_MOVED:
			sendToController.dataReceived(bean);
			break;
		case M_ERROR_UNAUTHORIZED:
			sendToController.dataReceived(bean);
			break;
		case M_NO_CONNECTION:
			sendToController.dataReceived(bean);
			break;
		default:
			break;
		}

	}

	/**
	 * Adds the stored descriptor object for each enabled action, in the map's iteration order. An
	 * empty or all-disabled map yields an empty array, and a lookup that throws JSONException is
	 * skipped.
	 */
	private static JSONArray getActions() {
		JSONArray actions = new JSONArray();
		Map<String, Boolean> actionsMap = PersistentLayer.getActions();
		if (!actionsMap.isEmpty()) {
			Iterator<Entry<String, Boolean>> it = actionsMap.entrySet()
					.iterator();
			while (it.hasNext()) {
				Entry<String, Boolean> pair = it.next();
				// The Boolean is unboxed here, so a null flag throws instead of counting as
				// disabled.
				if (pair.getValue()) {
					try {
						JSONObject tmp = PersistentLayer.getActionData(pair
								.getKey());
						actions.put(tmp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return actions;
		} else {
			return actions;
		}
	}

	/**
	 * Events carry only their name; for example, an enabled key door_open becomes
	 * {"name":"door_open"}.
	 */
	private static JSONArray getEvent() {
		JSONArray events = new JSONArray();
		Map<String, Boolean> eventsMap = PersistentLayer.getEvents();
		if (!eventsMap.isEmpty()) {
			Iterator<Entry<String, Boolean>> it = eventsMap.entrySet()
					.iterator();
			while (it.hasNext()) {
				Entry<String, Boolean> pair = it.next();
				try {
					if (pair.getValue()) {
						JSONObject tmp = new JSONObject();
						tmp.put("name", pair.getKey());
						events.put(tmp);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return events;
		} else {
			return events;
		}

	}

	/** Builds the state variable list from the enabled stats */
	private static JSONArray getStateVariable() {
		// Uses the same filtering as getActions, but the values come from getStatData and are cast
		// to JSONObject.
		JSONArray stateVar = new JSONArray();
		Map<String, Boolean> statsMap = PersistentLayer.getStats();
		if (!statsMap.isEmpty()) {
			Iterator<Entry<String, Boolean>> it = statsMap.entrySet()
					.iterator();
			while (it.hasNext()) {
				Entry<String, Boolean> pair = it.next();
				if (pair.getValue()) {
					try {
						JSONObject tmp = (JSONObject) PersistentLayer.getStatData(pair
								.getKey());
						stateVar.put(tmp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return stateVar;
		} else {
			return stateVar;
		}
	}

	/**
	 * Fills description in place. All three lists are built first, then the fields are added in
	 * order. A JSONException on one put skips the remaining puts, and handle still sends the
	 * partial object.
	 */
	private static void writeJSON(JSONObject description, Device device) {
		JSONArray action = new JSONArray();
		JSONArray event = new JSONArray();
		JSONArray stateVariable = new JSONArray();
		action = getActions();
		event = getEvent();
		stateVariable = getStateVariable();

		try {
			description.put("version", device.getDevVersion());
			description.put("deviceType", device.getDevType());
			description.put("friendlyName", device.getDevName());
			description.put("manufacturer", device.getDevManufactorer());
			description.put("modelName", device.getDevModelName());
			description.put("serialNumber", device.getDevSerialNumber());
			description.put("icon", device.getDevIcon());
			description.put("actionList", action);
			description.put("eventList", event);
			description.put("stateVariableList", stateVariable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
