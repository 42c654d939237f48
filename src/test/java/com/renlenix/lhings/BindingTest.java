package com.renlenix.lhings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.daos.DatabaseHandler;
import com.renlenix.lhings.daos.Device;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.view.activities.DashboardActivity;
import com.renlenix.lhings.view.activities.LoaderActivity;
import com.renlenix.lhings.view.activities.LoginActivity;
import com.renlenix.lhings.view.fragments.ActionFragment;
import com.renlenix.lhings.view.fragments.ErrorDialogFragment;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.Cloud;
import cloud.Shared;

/**
 * Binding from LoaderActivity and its branches, the menus Offline and Reset.
 */
@RunWith(LhingsTestRunner.class)
public class BindingTest {

	private Cloud cloud;

	@Before
	public void setUp() throws Exception {
		cloud = Harness.setUp();
		Harness.loggedIn(cloud);
	}

	@After
	public void tearDown() {
		cloud.setQuota(Shared.QUOTA);
		cloud.setClockOffset(0);
	}

	// A new device registers over STUN, is stored, goes online, sends its descriptor, opens the dashboard
	@Test
	public void bindsNewDevice() throws Exception {
		assertScreen(DashboardActivity.class, next(loader()));
		String uuid = stored();
		assertEquals(Shared.USER, cloud.devices().get(uuid));
		assertEquals(true, cloud.online().get(uuid));
		assertTrue(cloud.descriptors().get(uuid).contains("\"friendlyName\":\"PlugLhings\""));
	}

	// An unknown stored device (404 -> 306) is dropped and registered again; a bad timestamp (605 -> 311) is offset and retried
	@Test
	public void recoversUnknownDeviceAndBadTimestamp() throws Exception {
		String lost = UUID.randomUUID().toString();
		new DatabaseHandler(PlugLhings.getContext()).addDevice(new Device(Shared.USER, "PlugLhings", lost));
		cloud.setClockOffset(3600);
		assertScreen(DashboardActivity.class, next(loader()));
		String uuid = stored();
		assertNotEquals(lost, uuid);
		assertEquals(Shared.USER, cloud.devices().get(uuid));
		assertEquals(true, cloud.online().get(uuid));
	}

	// Quota (606 -> 314) and a STUN request the cloud never answers (323) reach the user as toasts
	@Test
	public void quotaAndTimeoutToasts() throws Exception {
		cloud.setQuota(0);
		loader();
		Harness.waitFor(() -> text(R.string.quota_exceeded_message).equals(ShadowToast.getTextOfLatestToast()));
		PersistentLayer.setUsername("x".repeat(1500)); // the cloud reads 1500 bytes a datagram: no answer
		loader();
		Harness.waitFor(() -> text(R.string.timeout_message).equals(ShadowToast.getTextOfLatestToast()));
	}

	// A refused API key (313 -> 207) shows the unauthorized dialog; its OK resets (102) and opens the login
	@Test
	public void unauthorizedDialogLogsOut() throws Exception {
		next(loader());
		PersistentLayer.setApikey("refused");
		LoaderActivity loader = loader();
		Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.unauthorized_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertScreen(LoginActivity.class, next(loader));
		assertEquals("", PersistentLayer.getUsername());
	}

	// The Offline menu and the known-device branch: Offline puts online=false and stops the buttons; Online binds the stored device with no new one
	@Test
	public void offlineThenOnline() throws Exception {
		next(loader());
		String uuid = stored();
		Set<String> devices = new HashSet<>(cloud.devices().keySet());
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		RoboMenu menu = confirm(dashboard, R.id.offline, R.string.offline);
		Harness.waitFor(() -> !cloud.online().get(uuid) && text(R.string.online).equals(title(menu))); // 224 retitles it
		Harness.waitFor(() -> true);
		assertFalse(dashboard.getSupportFragmentManager().findFragmentByTag(ActionFragment.class.getName())
				.getView().findViewById(R.id.ButtonNotifications).isClickable()); // and the buttons take no clicks
		dashboard.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.offline));
		Intent loader = next(dashboard);
		assertScreen(LoaderActivity.class, loader);
		assertScreen(DashboardActivity.class, next(Robolectric.buildActivity(LoaderActivity.class, loader).setup().get()));
		assertEquals(true, cloud.online().get(uuid));
		assertEquals(uuid, stored());
		assertEquals(devices, new HashSet<>(cloud.devices().keySet()));
	}

	// Reset puts online=false, forgets the account and the device and opens the login
	@Test
	public void resetLogsOut() throws Exception {
		next(loader());
		String uuid = stored();
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		confirm(dashboard, R.id.reset, R.string.reset);
		assertScreen(LoginActivity.class, next(dashboard));
		assertFalse(cloud.online().get(uuid));
		assertEquals("", PersistentLayer.getUsername());
		assertNull(stored());
	}

	// LoaderActivity listens while it lives: Reset confirmed there offline opens one login; once it is gone, another's binding opens one dashboard
	@Test
	public void loaderListensWhileAlive() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) PlugLhings.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ActivityController<LoaderActivity> offline = Robolectric.buildActivity(LoaderActivity.class).setup();
		confirm(offline.get(), R.id.reset, R.string.reset);
		assertScreen(LoginActivity.class, next(offline.get()));
		assertNull(shadowOf(offline.get()).getNextStartedActivity());
		offline.pause().stop().destroy();
		shadowOf(connectivity).setActiveNetworkInfo(network);
		Harness.loggedIn(cloud);
		assertScreen(DashboardActivity.class, next(loader()));
		assertNull(shadowOf(offline.get()).getNextStartedActivity());
	}

	// A Play services error dialog that the system recreates, with no dialog set, shows none and does not crash
	@Test
	public void recreatedErrorDialog() throws Exception {
		shadowOf((ConnectivityManager) PlugLhings.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityController<LoaderActivity> loader = Robolectric.buildActivity(LoaderActivity.class).setup();
		ErrorDialogFragment error = new ErrorDialogFragment();
		error.setDialog(new Dialog(loader.get()));
		error.show(loader.get().getSupportFragmentManager(), "Play services");
		Harness.waitFor(() -> true);
		loader.recreate();
		assertFalse(((DialogFragment) loader.get().getSupportFragmentManager().findFragmentByTag("Play services")).getShowsDialog());
	}

	private static LoaderActivity loader() {
		return Robolectric.buildActivity(LoaderActivity.class).setup().get();
	}

	private static Intent next(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		Harness.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void assertScreen(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/**
	 * Opens the options menu as the platform does, picks the item and presses OK in the dialog it shows
	 * (clickMenuItem's bare item has no title, which the Offline/Online item is told apart by).
	 */
	private static RoboMenu confirm(FragmentActivity activity, int item, int tag) throws Exception {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(item));
		DialogFragment[] dialog = new DialogFragment[1];
		Harness.waitFor(() -> (dialog[0] = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(text(tag))) != null);
		((AlertDialog) dialog[0].getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return menu;
	}

	private static String title(RoboMenu menu) {
		return String.valueOf(menu.findItem(R.id.offline).getTitle());
	}

	private static String stored() {
		Device device = new DatabaseHandler(PlugLhings.getContext()).getDevice(null, DatabaseHandler.usernameColumn(), Shared.USER);
		return device == null ? null : device.getDevUUID();
	}

	private static String text(int id) {
		return PlugLhings.getStringFromRes(id);
	}
}
