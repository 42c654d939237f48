/*
 * Tests for PersistentLayer's stored state and DatabaseHandler's device table, run under
 * LhingsTestRunner. One test fills every kind of stored state and checks that reset() empties it,
 * one adds a device and reads it back, and one checks how action data merges. PersistentLayer is
 * reached only through static calls, so its state is shared by all the tests in the run.
 */
package com.renlenix.lhings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.daos.DatabaseHandler;
import com.renlenix.lhings.daos.Device;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.utils.NameValueBean;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import cloud.Shared;

@RunWith(LhingsTestRunner.class)
public class PersistentLayerTest {

	// reset() forgets the user, the stored device, actions, stats with their data, events and geofences
	@Test
	public void resetClearsAll() throws Exception {
		DatabaseHandler db = new DatabaseHandler(PlugLhings.getContext());
		// The device is stored under Shared.USER, the same name that setUsername gets next, so the
		// lookup after reset searches for exactly this row.
		db.addDevice(new Device(Shared.USER, PersistentLayer.getDeviceName(), "00000000-0000-0000-0000-000000000001"));
		PersistentLayer.setUsername(Shared.USER);
		PersistentLayer.setApikey("key");
		PersistentLayer.setLogged(true);
		PersistentLayer.setActionEnabled("NOTIFICATIONS", true);
		PersistentLayer.setStatEnabled("BATTERY STATUS", true);
		PersistentLayer.setEvent("GEOFENCE IN", true);
		String geofence = PlugLhings.getStringFromRes(R.string.event_geofence_data_in);
		PersistentLayer.setEventData(new NameValueBean(geofence, new double[] {41.39, 2.16, 300}));
		// Action and stat data start with a stored "name", so the checks after reset can tell that
		// it was dropped.
		PersistentLayer.setActionData(new JSONObject("{\"NOTIFICATIONS\":{\"name\":\"old\"}}"));
		PersistentLayer.setStatData(new JSONObject("{\"BATTERY STATUS\":{\"name\":\"old\"}}"));
		PersistentLayer.reset();
		// The concatenation checks both values at once: it equals "" only when the username and
		// the API key are both empty.
		assertEquals("", PersistentLayer.getUsername() + PersistentLayer.getApiKey());
		assertFalse(PersistentLayer.IsLogged());
		assertNull(db.getDevice(null, DatabaseHandler.usernameColumn(), Shared.USER));
		assertTrue(PersistentLayer.getActions().isEmpty() && PersistentLayer.getStats().isEmpty());
		assertTrue(PersistentLayer.getEvents().isEmpty());
		assertFalse(PersistentLayer.isEventConfigured(geofence));
		assertFalse(PersistentLayer.getActionData("NOTIFICATIONS").has("name"));
		// After reset, the stat data for BATTERY STATUS is a JSONObject whose "error" field is a
		// single space, not the stored entry.
		assertEquals(" ", ((JSONObject) PersistentLayer.getStatData("BATTERY STATUS")).getString("error"));
	}

	// The device table reads back each stored device with its UUID
	@Test
	public void storedDevicesReadBack() {
		String uuid = "00000000-0000-0000-0000-000000000002";
		PersistentLayer.setUsername(Shared.USER);
		// An anonymous subclass gives one method that adds the device and reads every device back
		// through the handler's own methods.
		List<Device> devices = new DatabaseHandler(PlugLhings.getContext()) {
			List<Device> all() {
				addDevice(new Device(Shared.USER, PersistentLayer.getDeviceName(), uuid));
				return getAllDevices();
			}
		}.all();
		// The device just added is expected last in the list, so only that entry is compared.
		assertEquals(uuid, devices.get(devices.size() - 1).getDevUUID());
	}

	// setActionData adds new keys and never overwrites stored ones
	@Test
	public void actionDataKeepsStoredKeys() throws Exception {
		PersistentLayer.setActionData(new JSONObject("{\"NOTIFICATIONS\":{\"name\":\"first\"}}"));
		// The second call repeats NOTIFICATIONS with a new name and adds VIBRATE; only VIBRATE
		// should be taken.
		PersistentLayer.setActionData(new JSONObject("{\"NOTIFICATIONS\":{\"name\":\"second\"},\"VIBRATE\":{\"name\":\"v\"}}"));
		assertEquals("first", PersistentLayer.getActionData("NOTIFICATIONS").getString("name"));
		assertEquals("v", PersistentLayer.getActionData("VIBRATE").getString("name"));
	}
}
