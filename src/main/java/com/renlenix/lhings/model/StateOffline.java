/*
 * Takes the device offline. handle clears the online flag and stops geofence location updates when
 * either geofence event is enabled. It then sends an HTTPS PUT that sets the device's online state
 * to false. Whatever reply arrives, receive reports M_RESPONSE_OFFLINE with no value, so the
 * controller sees the same outcome for success and failure.
 */
package com.renlenix.lhings.model;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import com.renlenix.lhings.R;
import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.model.events.GeofenceUpdate;
import com.renlenix.lhings.model.net.SendHTTPS;
import com.renlenix.lhings.utils.KeyValueBean;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class StateOffline extends State {

	public StateOffline(OnData listener, Controller controller) {
		super(listener, controller);
	}

	@Override
	public void handle(Object obj) {
		// The local flag is cleared before the request is built, so the app counts as offline even
		// if the PUT cannot be built or sent.
		PersistentLayer.setOnline(false);
		// Updates stop if either the geofence-in or the geofence-out event is enabled; the
		// resource string titles serve as the event keys.
		if (PersistentLayer.isEventEnabled(PlugLhings
				.getStringFromRes(R.string.event_geofence_in_title))
				|| PersistentLayer.isEventEnabled(PlugLhings
						.getStringFromRes(R.string.event_geofence_out_title))) {
			// Stop the geofence location updates
			GeofenceUpdate.getInstance().stopUpdates();
		}
		HttpPut endSessionRequest;
		URI uri;
		try {
			// The UUID comes from PersistentLayer, so the path names whichever device was last
			// bound in this process.
			uri = new URI("https://api.plugcloud.example/laas/api/v1/devices/"
					+ PersistentLayer.getUUID() + "/states/online");
			endSessionRequest = new HttpPut(uri);
			JSONObject requestBody = new JSONObject();
			requestBody.put("name", "online");
			requestBody.put("value", false);
			StringEntity se = new StringEntity(requestBody.toString());
			endSessionRequest.setEntity(se);
			// Only the API key authenticates this request; unlike the online PUT in the binding
			// state, no registration id header is added.
			endSessionRequest.setHeader("X-Api-Key",
					PersistentLayer.getApiKey());
			endSessionRequest.setHeader("Accept",
					"application/json");
			endSessionRequest.setHeader("Content-type",
					"application/json");
			new SendHTTPS(this).execute(endSessionRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void receive(KeyValueBean responseBean) {
		// The reply's own key and value are ignored.
		sendToController.dataReceived(new KeyValueBean(
				M_RESPONSE_OFFLINE, null));
	}

}
