/*
 * Binds the logged-in user's device to the server. handle looks up the device in the local
 * database and gets a registration id. It then either registers the device with a STUN
 * start-session message or, when a UUID is already stored, marks the device online with an HTTPS
 * PUT. Replies come back through receive, which stores a newly issued UUID, starts the session and
 * loads action and stat descriptors, retries registration on timestamp errors up to a limit, and
 * forwards other results to the controller. handle sets device, myDB and regid, and the later
 * receive calls reuse them, so handle must run first.
 */
package com.renlenix.lhings.model;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import com.fasterxml.uuid.impl.UUIDUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.daos.DatabaseHandler;
import com.renlenix.lhings.daos.Device;
import com.renlenix.lhings.lyncnat.STUNMessage;
import com.renlenix.lhings.lyncnat.STUNMessageFactory;
import com.renlenix.lhings.model.actions.Actions;
import com.renlenix.lhings.model.net.Gcm;
import com.renlenix.lhings.model.net.SendHTTPS;
import com.renlenix.lhings.model.net.SendSTUN;
import com.renlenix.lhings.model.stats.Stats;
import com.renlenix.lhings.utils.Constants;
import com.renlenix.lhings.utils.KeyValueBean;
import com.renlenix.lhings.utils.LhingsException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class StateDeviceBinding extends State {

	private String regid;
	/**
	 * Number of re-registrations made after M_BADTIMESTAMP replies; it is only incremented and is
	 * compared against Constants.LHINGS_MAX_RETRY.
	 */
	private int rtx = 0;
	private Device device;
	private DatabaseHandler myDB;
	GoogleCloudMessaging gcm;
	SendSTUN snd;

	public StateDeviceBinding(OnData onData, Controller controller) {
		super(onData, controller);
	}

	@Override
	public void handle(Object obj) {
		// DB
		myDB = new DatabaseHandler(PlugLhings.getContext());

		// Look up the stored device of the user and the GCM token; a known
		// device begins its session, otherwise it is registered first

		device = myDB.getDevice(null, DatabaseHandler.usernameColumn(),
				PersistentLayer.getUsername());
		// The registration id is read before either branch because both the start-session message
		// and the X-Regid header carry it.
		regid = new Gcm().init();

		// A stored row without a UUID is treated the same as no row, so the device is registered
		// again to obtain a UUID.
		if (device == null || device.getDevUUID() == null) {
			registerDevice();
		} else {
			// The stored UUID is published first because beginSessionDevice builds its URI from
			// PersistentLayer.getUUID().
			PersistentLayer.setUUID(device.getDevUUID());
			beginSessionDevice();
		}

	}

	/**
	 * Builds a start-session STUN message from the username, device name and registration id, and
	 * sends its bytes with this state as the callback target.
	 */
	private void registerDevice() {
		// Send register message
		STUNMessage requestMessage = STUNMessageFactory.getFactory()
				.getStartSessionMessage(PersistentLayer.getUsername(),
						PersistentLayer.getDeviceName(), regid, true);
		try {
			new SendSTUN(this, true).execute(requestMessage.getBytes());
		} catch (LhingsException e) {

		}
	}

	/**
	 * Marks the device online with a PUT of {"name":"online","value":true} to the device's
	 * online-state resource, authenticated by the stored API key and tagged with the registration
	 * id.
	 */
	private void beginSessionDevice() {
		HttpPut beginSessionRequest;
		URI uri;
		try {
			uri = new URI("https://api.plugcloud.example/laas/api/v1/devices/"
					+ PersistentLayer.getUUID() + "/states/online");
			beginSessionRequest = new HttpPut(uri);
			JSONObject requestBody = new JSONObject();
			requestBody.put("name", "online");
			requestBody.put("value", true);
			StringEntity se = new StringEntity(requestBody.toString());
			beginSessionRequest.setEntity(se);
			beginSessionRequest.setHeader("X-Api-Key",
					PersistentLayer.getApiKey());
			beginSessionRequest.setHeader("X-Regid", regid);
			beginSessionRequest.setHeader("Accept",
					"application/json");
			beginSessionRequest.setHeader("Content-type",
					"application/json");

			new SendHTTPS(this).execute(beginSessionRequest);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (LhingsException e) {

		}
	}

	@Override
	public void receive(KeyValueBean bean) {
		switch (bean.getKey()) {
		case M_ERROR_UUID:
			// Drop the stored device and register it again
			myDB.deleteDevice(device);
			// After re-registering, execution continues into the M_TIMEOUT branch, so the same
			// bean can also reach the controller when no errors are queued.
			registerDevice();
			// falls through
		case M_TIMEOUT:
			/*
			 * Without pending errors the response goes to the controller;
			 * a pending 311 error triggers a new registration
			 */
			if (errorQueue.isEmpty()) {
				sendToController.dataReceived(bean);
			} else {
				// errorQueue comes from State. Each bean handled here pops at most one pending
				// error, and a popped error other than M_BADTIMESTAMP is dropped without action.
				int error = errorQueue.pop();
				if (error == M_BADTIMESTAMP) {
					registerDevice();
				}
			}
			break;
		case M_RESPONSE_DEVICE_REGISTERED:
			/*
			 * Start session response, includes the UUID
			 */
			/*
			 * DEVICE: Record UUID, begin session device and load the
			 * descriptors of the actions and stats
			 */
			String UUIDString = (UUIDUtil.uuid((byte[]) bean.getValue()))
					.toString();
			// The new row is saved before the session starts, so the next handle call finds the
			// UUID and skips registration.
			myDB.addDevice(new Device(PersistentLayer.getUsername(),
					PersistentLayer.getDeviceName(), UUIDString));
			PersistentLayer.setUUID(UUIDString);
			// This must follow setUUID, because beginSessionDevice reads the UUID from
			// PersistentLayer.
			beginSessionDevice();
			// Loading the actions
			PersistentLayer.setActionData(Actions.getActionDescriptor());
			// Loading the stats
			PersistentLayer.setStatData(Stats.getStatsDescriptor());
			break;
		case M_RESPONSE_DEVICE_BIND:
			sendToController.dataReceived(bean);
			break;
		case M_ERROR_UNAUTHORIZED:
			sendToController.dataReceived(bean);
			break;
		case M_DEVQUOTAEXCEEDED:
			sendToController.dataReceived(bean);
			break;
		case M_NO_CONNECTION:
			sendToController.dataReceived(bean);
			break;
		case M_BADTIMESTAMP:
			// Example with a limit of 3: the first three M_BADTIMESTAMP replies each trigger a new
			// registration, and the fourth sends M_ERROR with no value to the controller.
			if (rtx < Constants.LHINGS_MAX_RETRY) {
				rtx++;
				registerDevice();
			} else {
				sendToController.dataReceived(new KeyValueBean(
						M_ERROR, null));
			}
			break;
		default:
			break;
		}
	}
}
