package com.renlenix.lhings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.util.Base64;

import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.model.net.ProcessorSTUN;
import com.renlenix.lhings.model.services.WakefulIntentForActionStats;
import com.renlenix.lhings.utils.KeyValueBean;
import com.renlenix.lhings.view.activities.LoaderActivity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import cloud.Cloud;

/**
 * Requests the cloud pushes through GCM and the argument rules of StateAction.
 */
@RunWith(LhingsTestRunner.class)
public class PushTest {

	/** One device, bound once for the whole class: the shared cloud's device quota is small. */
	private static String uuid;
	private Cloud cloud;
	private Application app;

	@Before
	public void setUp() throws Exception {
		cloud = Harness.setUp();
		app = RuntimeEnvironment.getApplication();
		if (uuid == null) {
			Harness.loggedIn(cloud);
			PersistentLayer.setUUID(null);
			Robolectric.buildActivity(LoaderActivity.class).setup();
			Harness.waitFor(() -> PersistentLayer.getUUID() != null && cloud.descriptors().containsKey(PersistentLayer.getUUID()));
			uuid = PersistentLayer.getUUID();
		}
	}

	/** Broadcasts the GCM intent (ordered, as GCM does) to the manifest's receiver, runs the service it starts until it lets the wake lock go. */
	private void push(String extra) throws Exception {
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.renlenix.lhings")
				.putExtra("STUN_MESSAGE", extra), null);
		Harness.waitFor(() -> true);
		Robolectric.buildService(WakefulIntentForActionStats.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Harness.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private Map<String, Object> answer(int method, long n) throws Exception {
		Harness.waitFor(() -> answers(method) >= n);
		return cloud.answers().stream().filter(a -> a.uuid().equals(uuid) && a.method() == method).skip(n - 1).findFirst().get().status();
	}

	private long answers(int method) {
		return cloud.answers().stream().filter(a -> a.uuid().equals(uuid) && a.method() == method).count();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	// A pushed NOTIFICATIONS shows its text and is answered; VIBRATE vibrates.
	@Test
	public void pushedActionRunsAndIsAnswered() throws Exception {
		long before = answers(3813);
		push(cloud.pushAction(uuid, "NOTIFICATIONS", Map.of("text", "Door open"), null));
		Notification n = notifications().getNotification(1);
		assertEquals("Door open", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		answer(3813, before + 1);
		push(cloud.pushAction(uuid, "VIBRATE", null, null));
		assertEquals(3000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		answer(3813, before + 2);
	}

	// StateAction: a missing named argument, a wrong count, an unknown name: no action, no answer. A push that is not JSON lets the wake lock go.
	@Test
	public void badArgumentsRunNothing() throws Exception {
		long before = answers(3813);
		push("not json");
		push(cloud.pushAction(uuid, "NOTIFICATIONS", Map.of("title", "x"), null));
		push(cloud.pushAction(uuid, "NOTIFICATIONS", null, null));
		push(cloud.pushAction(uuid, "VIBRATE", Map.of("text", "x"), null));
		push(cloud.pushAction(uuid, "DANCE", null, null));
		assertEquals(0, notifications().size());
		assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// A good request after them: its answer is the first one (SendSTUN tasks run in order).
		push(cloud.pushAction(uuid, "NOTIFICATIONS", Map.of("text", "ok"), null));
		answer(3813, before + 1);
		assertEquals(before + 1, answers(3813));
	}

	// StateAction reads the action from its own message, though another message was read after it
	@Test
	public void actionReadFromItsMessage() throws Exception {
		long before = answers(3813);
		KeyValueBean action = new ProcessorSTUN().process(stun(cloud.pushAction(uuid, "VIBRATE", null, null)), true);
		new ProcessorSTUN().process(stun(cloud.pushStats(uuid)), true);
		Controller.getInstance().dataReceived(action);
		assertEquals(3000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		answer(3813, before + 1);
	}

	private static byte[] stun(String extra) throws Exception {
		return Base64.decode(new JSONObject(extra).getString("STUN_MESSAGE"), Base64.DEFAULT);
	}

	// A stats request is answered with the battery level when BATTERY STATUS is enabled, without it when not.
	@Test
	public void pushedStatsAnswerBattery() throws Exception {
		long before = answers(2798);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50));
		push(cloud.pushStats(uuid));
		assertTrue(answer(2798, before + 1).isEmpty());
		PersistentLayer.setStatEnabled("BATTERY STATUS", true);
		push(cloud.pushStats(uuid));
		assertEquals(Map.of("BATTERY STATUS", "90.0"), answer(2798, before + 2));
	}
}
