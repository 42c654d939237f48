/*
 * Drives the dashboard under Robolectric against the test cloud. Each test clears the app's
 * singletons and stores a logged-in account, then builds activities and clicks their buttons.
 * Harness.waitFor idles the controller's looper and the main looper, so replies passed between
 * them are handled before the asserts run. The toggle tests start from bound(), which runs
 * LoaderActivity so the cloud holds a device for the stored UUID. They then check the button's
 * text color, the latest alert, PersistentLayer's flags and whether the item's name appears in the
 * descriptor the cloud received for that UUID.
 */
package com.renlenix.lhings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.view.activities.DashboardActivity;
import com.renlenix.lhings.view.activities.GetStartedActivity;
import com.renlenix.lhings.view.activities.LoaderActivity;
import com.renlenix.lhings.view.fragments.ActionFragment;
import com.renlenix.lhings.view.fragments.EventFragment;
import com.renlenix.lhings.view.fragments.StatusFragment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cloud.Cloud;

@RunWith(LhingsTestRunner.class)
public class DashboardTest {

	/**
	 * The text colors the dashboard buttons are expected to show when their item is on and when it
	 * is off. click() and tapsBeforeStateReply compare them with getCurrentTextColor.
	 */
	private static final int ON = 0xFF2E7D32, OFF = 0xFF757575;
	/**
	 * The test cloud returned by Harness.setUp; sent() reads the descriptors it stores.
	 */
	private Cloud cloud;

	@Before
	public void setUp() throws Exception {
		// This must run first: it disposes of the controller and the other singletons left by
		// earlier tests, and loggedIn then stores the shared account's username and API key.
		cloud = Harness.setUp();
		Harness.loggedIn(cloud);
	}

	// Three tabs, each showing its fragment; the menu's Get started opens GetStartedActivity
	@Test
	public void tabsAndMenu() throws Exception {
		// setup() takes the activity through create, start and resume, so the tabs exist on
		// return.
		DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ActionBar bar = a.getSupportActionBar();
		Class<?>[] tabs = {ActionFragment.class, EventFragment.class, StatusFragment.class};
		int[] titles = {R.string.action_string, R.string.event_string, R.string.status_string};
		assertEquals(3, bar.getTabCount());
		for (int i = 0; i < 3; i++) {
			bar.selectTab(bar.getTabAt(i));
			// A condition that already holds still idles both loopers once, so the selected tab's
			// fragment transaction is committed before it is checked.
			Harness.waitFor(() -> true);
			assertEquals(a.getString(titles[i]), bar.getTabAt(i).getText().toString());
			assertTrue(fragment(a, tabs[i]).isVisible());
		}
		// After the move to the third tab, the first tab's fragment is detached rather than
		// removed, so its tag still finds it.
		assertTrue(fragment(a, ActionFragment.class).isDetached());
		shadowOf(a).clickMenuItem(R.id.getstarted);
		// clickMenuItem only records the intent; getNextStartedActivity takes it off the shadow's
		// queue.
		assertEquals(GetStartedActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	// NOTIFICATIONS and VIBRATE turn on (114 -> 219), NOTIFICATIONS off again (115), each stored and re-sent in the descriptor
	@Test
	public void actionsToggle() throws Exception {
		DashboardActivity a = bound();
		Fragment f = fragment(a, ActionFragment.class);
		Button notify = (Button) f.getView().findViewById(R.id.ButtonNotifications);
		Button vibrate = (Button) f.getView().findViewById(R.id.ButtonVibration);
		// Before any click, notifications show the off color.
		assertEquals(OFF, notify.getCurrentTextColor());
		click(notify, ON, R.string.action_notifications_enable);
		click(vibrate, ON, R.string.action_vibration_enable);
		// Each click that turns an item on must both store the flag locally and push it to the
		// cloud before click() returns.
		assertTrue(PersistentLayer.isActionEnabled("NOTIFICATIONS") && PersistentLayer.isActionEnabled("VIBRATE"));
		assertTrue(sent("NOTIFICATIONS") && sent("VIBRATE"));
		click(notify, OFF, R.string.action_notifications_disable);
		// Turning NOTIFICATIONS off removes it from the stored flags and from the next descriptor,
		// while VIBRATE stays in it.
		assertFalse(PersistentLayer.isActionEnabled("NOTIFICATIONS") || sent("NOTIFICATIONS"));
		assertTrue(sent("VIBRATE"));
	}

	// BATTERY STATUS turns on (119 -> 221) and off (120), stored and re-sent in the descriptor
	@Test
	public void batteryToggle() throws Exception {
		DashboardActivity a = bound();
		// Index 2 is the status tab, following the tab order checked in tabsAndMenu.
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(2));
		// The new fragment asks for its stat's state (118), then gets the answer (220)
		Harness.waitFor(() -> true);
		Harness.waitFor(() -> true);
		Button battery = (Button) fragment(a, StatusFragment.class).getView().findViewById(R.id.ButtonBattery);
		click(battery, ON, R.string.status_battery_enable);
		assertTrue(PersistentLayer.isStatEnabled("BATTERY STATUS") && sent("BATTERY STATUS"));
		click(battery, OFF, R.string.status_battery_disable);
		// Turning it off clears both the stored stat and its entry in the descriptor.
		assertFalse(PersistentLayer.isStatEnabled("BATTERY STATUS") || sent("BATTERY STATUS"));
	}

	// A tap on a new tab, before the controller's first state reply, takes the item as off and turns it on
	@Test
	public void tapsBeforeStateReply() throws Exception {
		// The activity returned here is not used; the call only leaves a bound device, and the
		// loop builds its own activity once the inbox is held.
		bound();
		DashboardActivity a = null;
		Class<?>[] tabs = {ActionFragment.class, EventFragment.class, StatusFragment.class};
		int[] buttons = {R.id.ButtonNotifications, R.id.ButtonGeofenceIn, R.id.ButtonBattery};
		int[] colors = {ON, OFF, ON}; // the geofence has no configuration to turn on
		for (int i = 0; i < 3; i++) {
			// The posted task keeps the controller's inbox waiting on this latch until countDown,
			// so the new fragment's state request gets no reply before the click.
			CountDownLatch replies = new CountDownLatch(1);
			Controller.getInstance().getInboxHandler().post(() -> {
				try {
					replies.await();
				} catch (InterruptedException e) {
				}
			});
			// The activity is built only on the first pass, after the inbox is held, so even the
			// first tab's state request waits; later passes reuse it.
			if (a == null)
				a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
			a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(i));
			// Only the main looper is idled, so the controller's held queue stays untouched while
			// the tab's fragment is shown.
			shadowOf(Looper.getMainLooper()).idle();
			Button button = (Button) fragment(a, tabs[i]).getView().findViewById(buttons[i]);
			button.performClick();
			// The latch is released only after the click, so the controller sees the tap before
			// its own state reply.
			replies.countDown();
			// A local copy is needed because the lambda can only capture an effectively final
			// value, and i changes on each pass.
			int color = colors[i];
			// The round trip is over once the button shows its expected color and the latest
			// dialog is no longer a progress dialog.
			Harness.waitFor(() -> button.getCurrentTextColor() == color && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		}
		// Both items that could be turned on are stored as on.
		assertTrue(PersistentLayer.isActionEnabled("NOTIFICATIONS") && PersistentLayer.isStatEnabled("BATTERY STATUS"));
	}

	// The tutorial's ten pages, each with its own text
	@Test
	public void tutorialPages() throws Exception {
		GetStartedActivity a = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals(10, pager.getAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			pager.setCurrentItem(i);
			Harness.waitFor(() -> true);
			// FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and the
			// position, so a page can be found without the adapter.
			Fragment page = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			// %02d pads the number, so page index 0 maps to tutorial_text_01 and index 9 to
			// tutorial_text_10.
			int text = a.getResources().getIdentifier(String.format("tutorial_text_%02d", i + 1), "string", a.getPackageName());
			assertEquals(a.getString(text), ((TextView) page.getView().findViewById(R.id.text)).getText().toString());
		}
	}

	// The loader binds a new device and opens the dashboard
	private DashboardActivity bound() throws Exception {
		LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		// Peek leaves the started intent queued for the next line, which takes it off.
		Harness.waitFor(() -> shadowOf(loader).peekNextStartedActivity() != null);
		assertEquals(DashboardActivity.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
		// The dashboard is built fresh, not from the loader's intent.
		DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		Harness.waitFor(() -> true);
		return a;
	}

	// Clicks, waits for the descriptor's HTTPS task and its reply, checks the button's look and the alert
	private static void click(Button button, int color, int message) throws Exception {
		button.performClick();
		// The first idle hands the click to the controller, which queues the descriptor upload.
		Harness.waitFor(() -> true);
		// SERIAL_EXECUTOR runs tasks one at a time in order. Once this empty task completes, every
		// task queued before it, including the upload, has finished.
		FutureTask<Object> done = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get();
		// A second idle handles the reply the finished upload posted.
		Harness.waitFor(() -> true);
		assertEquals(color, button.getCurrentTextColor());
		assertEquals(button.getContext().getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private boolean sent(String name) {
		// Matches the JSON text "name":"<item>" in the raw descriptor stored for the app's UUID.
		return cloud.descriptors().get(PersistentLayer.getUUID()).contains("\"name\":\"" + name + "\"");
	}

	private static Fragment fragment(DashboardActivity a, Class<?> type) {
		// Fragments are looked up by their class name as tag; the result is null if no fragment
		// with that tag has been added.
		return a.getSupportFragmentManager().findFragmentByTag(type.getName());
	}
}
