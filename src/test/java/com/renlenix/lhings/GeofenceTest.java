/*
 * Tests geofence events end to end under Robolectric. It covers the in and out toggles on the
 * dashboard, editing a fence in GeofenceConfActivity, and passing locations to
 * LocationUpdateService. Each test resets the singletons, logs in, and registers a device with a
 * random UUID both in the test cloud and in the app's database; tearDown removes it from the
 * cloud. Fences are stored directly through PersistentLayer as a {latitude, longitude, radius}
 * array. Results are read from the location manager's pending intents, the notifications, the
 * alert dialogs and the events the cloud received for this UUID.
 */
package com.renlenix.lhings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.daos.DatabaseHandler;
import com.renlenix.lhings.daos.Device;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.model.events.GeofenceUpdate;
import com.renlenix.lhings.model.services.LocationUpdateService;
import com.renlenix.lhings.utils.NameValueBean;
import com.renlenix.lhings.view.activities.DashboardActivity;
import com.renlenix.lhings.view.activities.GeofenceConfActivity;
import com.renlenix.lhings.view.activities.LoaderActivity;
import com.renlenix.lhings.view.fragments.EventFragment;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import cloud.Cloud;
import cloud.Shared;

@RunWith(LhingsTestRunner.class)
public class GeofenceTest {

	/**
	 * Event names and the keys their fence data is stored under. The keys equal the names, and
	 * store() maps a data key to its event.
	 */
	static final String IN = "GEOFENCE IN", OUT = "GEOFENCE OUT", DIN = IN, DOUT = OUT;
	static final double LAT = 41.4, LON = 2.17;
	/**
	 * A fence at the test centre with a 1000 m radius, in the stored order of latitude, longitude,
	 * radius.
	 */
	static final double[] FENCE = {LAT, LON, 1000};

	/** Geocoder lookup: the name "lat,lon" is the place. */
	@Implements(Geocoder.class)
	public static class GeoShadow {
		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as present so the configuration screen looks addresses up.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Parses the "lat,lon" text directly; text without a comma or with non-numeric parts
			// throws.
			String[] p = name.split(",");
			Address a = new Address(Locale.US);
			a.setLatitude(Double.parseDouble(p[0]));
			a.setLongitude(Double.parseDouble(p[1]));
			a.setAddressLine(0, name);
			// Always returns one address, whose line is the typed text, whatever max is.
			return Collections.singletonList(a);
		}
	}

	Cloud cloud;
	/**
	 * A new UUID for each test instance, so devices and events from other tests never match this
	 * one.
	 */
	String uuid = UUID.randomUUID().toString();
	Application app;
	/**
	 * Built by handle() on first use and reused, so later updates in the same test go to the same
	 * service and looper.
	 */
	ServiceController<LocationUpdateService> service;
	/**
	 * at() increments this, so each location is later than the one before.
	 */
	long clock;

	@Before
	public void setUp() throws Exception {
		cloud = Harness.setUp();
		app = RuntimeEnvironment.getApplication();
		Harness.loggedIn(cloud);
		// The same user, device name and UUID are placed in both the cloud and the local database,
		// so the loader can bind this device.
		cloud.devices().put(uuid, Shared.USER);
		new DatabaseHandler(app).addDevice(new Device(Shared.USER, PersistentLayer.getDeviceName(), uuid));
	}

	@After
	public void tearDown() {
		cloud.devices().remove(uuid);
	}

	// The geofence-in toggle starts location updates, its edit button opens the configuration, the last one off stops them
	@Test
	public void eventTogglesGeofence() throws Exception {
		// The fence is configured but off, so the toggle can turn it on.
		store(DIN, FENCE, false);
		View v = eventTab();
		v.findViewById(R.id.ButtonGeofenceIn).performClick();
		waitAlert("Geofence in is now on.");
		// One GPS pending intent means location updates were requested once.
		assertEquals(1, updates().size());
		assertTrue(cloud.descriptors().get(uuid).contains(IN));
		v.findViewById(R.id.ButtonGeofenceInEdit).performClick();
		// The one-element array lets the lambda store the intent it polls for.
		Intent[] conf = new Intent[1];
		Harness.waitFor(() -> (conf[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(GeofenceConfActivity.class.getName(), conf[0].getComponent().getClassName());
		// The edit button passes the stored fence under the data key; a delta of 0 requires exact
		// values.
		assertArrayEquals(FENCE, conf[0].getDoubleArrayExtra(DIN), 0);
		v.findViewById(R.id.ButtonGeofenceIn).performClick();
		waitAlert("Geofence in is now off.");
		// With the only fence off, the updates are removed and IN leaves the descriptor.
		assertTrue(updates().isEmpty());
		assertFalse(cloud.descriptors().get(uuid).contains(IN));
	}

	// Binding restarts updates for an active fence; an unconfigured fence asks for configuration; updates run until the last fence is off
	@Test
	public void eventRules() throws Exception {
		// The fence is already on before binding, so the updates seen next come from the
		// dashboard, not from a click.
		store(DIN, FENCE, true);
		View v = eventTab();
		Harness.waitFor(() -> updates().size() == 1);
		v.findViewById(R.id.ButtonGeofenceOut).performClick();
		// OUT has no stored data yet, so the toggle refuses and leaves it off.
		waitAlert("Configure the geofence before turning it on.");
		assertFalse(PersistentLayer.isEventEnabled(OUT));
		store(DOUT, FENCE, false);
		v.findViewById(R.id.ButtonGeofenceOut).performClick();
		waitAlert("Geofence out is now on.");
		v.findViewById(R.id.ButtonGeofenceIn).performClick();
		waitAlert("Geofence in is now off.");
		// OUT is still on, so turning IN off keeps the single updates registration.
		assertEquals(1, updates().size());
		assertTrue(PersistentLayer.isEventEnabled(OUT));
		assertFalse(PersistentLayer.isEventEnabled(IN));
	}

	// A failed Play services connection reports the fence off and a later start connects again; a start while connected is reported
	// too; a failure of the updates that binding started, for no named fence, changes no fence
	@Test
	public void updatesAfterFailureAndWhileConnected() throws Exception {
		// Builds the controller singleton that Harness.setUp cleared, before GeofenceUpdate is
		// created.
		Controller.getInstance();
		GeofenceUpdate updates = GeofenceUpdate.getInstance();
		updates.requestUpdates(IN);
		Harness.waitFor(() -> PersistentLayer.isEventEnabled(IN));
		// A null result stands for the failed connection.
		updates.onConnectionFailed(null);
		Harness.waitFor(() -> !PersistentLayer.isEventEnabled(IN));
		updates.requestUpdates(IN);
		Harness.waitFor(() -> PersistentLayer.isEventEnabled(IN) && updates().size() == 1);
		// Clearing the flag while connected shows that the next request sets it again even over a
		// live connection.
		PersistentLayer.setEvent(IN, false);
		updates.requestUpdates(IN);
		Harness.waitFor(() -> PersistentLayer.isEventEnabled(IN));
		// The request with no argument names no fence; the disconnect that follows must leave the
		// stored events unchanged.
		updates.requestUpdates();
		updates.onDisconnected();
		Harness.waitFor(() -> true);
		// The stored events hold exactly one entry, IN on, because OUT was never touched.
		assertEquals(Collections.singletonMap(IN, true), PersistentLayer.getEvents());
	}

	// An address gives the marker and circle, the bar sets 300..5000 m, save stores the fence
	@Test
	@Config(shadows = GeoShadow.class)
	public void confSavesFence() throws Exception {
		GeofenceConfActivity a = conf();
		EditText address = (EditText) a.findViewById(R.id.addr_edit);
		TextView radius = (TextView) a.findViewById(R.id.addr_radius_show);
		address.setText("41.39,2.16");
		// With GeoShadow the address is its own coordinates. The search action places the marker
		// and shows the smallest radius.
		address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("300.0 m", radius.getText().toString());
		// The radius for each SeekBar step; step 0 is the 300 m shown after the search.
		int[] metres = {300, 600, 1000, 1500, 2000, 3000, 5000};
		for (int i = 1; i < metres.length; i++) {
			((SeekBar) a.findViewById(R.id.radius)).setProgress(i);
			// After a bar change the label has no space before "m", unlike the label shown after
			// the search.
			assertEquals(metres[i] + ".0m", radius.getText().toString());
		}
		a.findViewById(R.id.save).performClick();
		waitAlert("The geofence has been saved.");
		// Saving after step 6 stores the searched point with a radius of 5000.
		assertArrayEquals(new double[] {41.39, 2.16, 5000}, (double[]) PersistentLayer.getEventData(DIN), 0);
	}

	// With no marker the bar changes nothing and saving shows the missing-data dialog
	@Test
	public void confWithoutMarker() throws Exception {
		GeofenceConfActivity a = conf();
		((SeekBar) a.findViewById(R.id.radius)).setProgress(3);
		// Without a searched address the label stays empty after the bar moves.
		assertEquals("", ((TextView) a.findViewById(R.id.addr_radius_show)).getText().toString());
		a.findViewById(R.id.save).performClick();
		assertEquals("Type an address and choose a radius first.", alert());
		// The refused save stores no fence.
		assertFalse(PersistentLayer.isEventConfigured(DIN));
	}

	// A location update through the PendingIntent notifies and sends the crossing over STUN; with no network the user is told instead
	@Test
	public void locationUpdateNotifiesAndSends() throws Exception {
		store(DIN, FENCE, true);
		store(DOUT, FENCE, true);
		bind();
		Harness.waitFor(() -> updates().size() == 1);
		// The fence centre: only the entry is notified.
		move(at(0));
		assertEquals(List.of("GEOFENCE IN:You have entered your geofence."), notes());
		Harness.waitFor(() -> events().contains(IN));
		// With no active network, the next event send fails.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// 2000 m north lies outside the 1000 m fence, so OUT notifies and a second notice reports
		// the missing network; the cloud keeps only the IN event.
		move(at(2000));
		Harness.waitFor(() -> notes().size() == 3);
		assertEquals("GEOFENCE OUT:You have left your geofence.", notes().get(1));
		assertEquals("Event not sent:No network connection.", notes().get(2));
		assertEquals(List.of(IN), events());
	}

	// Crossing rules: one notification and event per crossing, re-armed by the other side; exactly at the radius changes nothing
	@Test
	public void crossingRules() throws Exception {
		Location edge = at(1000), centre = at(0);
		// The radius is the measured distance to the edge point, so that point lies exactly on the
		// boundary.
		double r = edge.distanceTo(centre);
		store(DIN, new double[] {LAT, LON, r}, true);
		store(DOUT, new double[] {LAT, LON, r}, true);
		// Trace: centre enters (IN), 500 stays in, edge changes nothing, centre stays in, 2000
		// leaves (OUT), edge changes nothing, 2000 stays out, centre enters (IN). That gives three
		// crossings.
		for (Location l : new Location[] {centre, at(500), edge, centre, at(2000), edge, at(2000), centre})
			handle(new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, l));
		assertEquals(3, notes().size());
		Harness.waitFor(() -> events().size() == 3);
		assertEquals(List.of(IN, OUT, IN), events());
	}

	void store(String data, double[] fence, boolean enabled) {
		PersistentLayer.setEventData(new NameValueBean(data, fence));
		// The fence is always stored, but the event flag is set only when enabled.
		if (enabled)
			PersistentLayer.setEvent(data.equals(DIN) ? IN : OUT, true);
	}

	/** Binds the stored device through LoaderActivity, which then starts the dashboard. */
	void bind() throws Exception {
		LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		// The loader finishes after it starts the dashboard.
		Harness.waitFor(loader::isFinishing);
	}

	/** The dashboard's events tab. */
	View eventTab() throws Exception {
		bind();
		// Built from the loader's started intent, so the dashboard gets the same extras.
		DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Index 1 is the events tab.
		d.getSupportActionBar().setSelectedNavigationItem(1);
		Fragment[] f = new Fragment[1];
		Harness.waitFor(() -> (f[0] = d.getSupportFragmentManager().findFragmentByTag(EventFragment.class.getName())) != null
				&& f[0].getView() != null);
		// One more round lets the fragment's first state requests be answered.
		Harness.waitFor(() -> true);
		return f[0].getView();
	}

	GeofenceConfActivity conf() {
		// Each field is NaN under the data key; the tests then expect no marker.
		Intent i = new Intent(app, GeofenceConfActivity.class).putExtra(DIN, new double[] {Double.NaN, Double.NaN, Double.NaN});
		return Robolectric.buildActivity(GeofenceConfActivity.class, i).setup().get();
	}

	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null before any alert dialog; String.valueOf turns the message into text for equals.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static void waitAlert(String message) throws Exception {
		// Polls rather than asserting once, so an alert shown after a controller reply is still
		// caught.
		Harness.waitFor(() -> message.equals(alert()));
	}

	List<PendingIntent> updates() {
		// The pending intents registered with the GPS provider; the list is empty once updates are
		// removed.
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER);
	}

	/** A place that many metres north of the fence's centre, two minutes after the last one. */
	Location at(double north) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// One degree of latitude is taken as 111200 m, so at(1000) lies about 0.009 degrees north.
		l.setLatitude(LAT + north / 111200);
		l.setLongitude(LON);
		// Elapsed time is clock times 200,000,000,000 ns, so the first call gives 200 s and the
		// second 400 s.
		l.setElapsedRealtimeNanos(++clock * 200_000_000_000L);
		return l;
	}

	/** The platform reports the place through the app's PendingIntent, which starts the service. */
	void move(Location l) throws Exception {
		// The shadow fires the registered PendingIntent, which starts the service; the started
		// intent is then run by handle(), since nothing runs it otherwise.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		Harness.waitFor(() -> true);
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(LocationUpdateService.class.getName(), i.getComponent().getClassName());
		handle(i);
	}

	/** The service handles the update on its own thread; returns when it is done. */
	void handle(Intent i) {
		if (service == null)
			service = Robolectric.buildService(LocationUpdateService.class).create();
		// startCommand queues the intent. Idling the service's own looper, read from its private
		// mServiceLooper field, runs the work, so it is done on return.
		service.withIntent(i).startCommand(0, 1);
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
	}

	List<String> events() {
		// The names of the events the cloud received for this test's device, in the order they
		// arrived.
		return cloud.events().stream().filter(e -> e.uuid().equals(uuid)).map(Cloud.Event::name).collect(Collectors.toList());
	}

	List<String> notes() {
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Each notification as "title:text", in the order the shadow returns them.
		return IntStream.range(0, nm.getAllNotifications().size()).mapToObj(nm::getNotification)
				.map(n -> shadowOf(n).getContentTitle() + ":" + shadowOf(n).getContentText()).collect(Collectors.toList());
	}
}
