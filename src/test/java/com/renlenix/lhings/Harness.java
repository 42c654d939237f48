package com.renlenix.lhings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.lyncnat.STUNMessageFactory;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.model.events.GeofenceUpdate;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Assert;

import cloud.Cloud;
import cloud.Shared;

/**
 * What every test shares: a fresh controller and singletons, the cloud, and waiting for the app's
 * threads.
 */
public final class Harness {

	/**
	 * Singletons survive from test to test in one sandbox: each test starts with new ones.
	 */
	public static Cloud setUp() throws Exception {
		if (getStatic(Controller.class, "_controller") != null)
			Controller.getInstance().dispose();
		setStatic(Controller.class, "_controller", null);
		setStatic(GeofenceUpdate.class, "_mUpdate", null);
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		STUNMessageFactory.setAddTimestamp(0);
		STUNMessageFactory.setSubTimestamp(0);
		return Shared.cloud();
	}

	/**
	 * The state after a login with the tests' account, as StateStartUserSession leaves it.
	 */
	public static void loggedIn(Cloud cloud) {
		PersistentLayer.setUsername(Shared.USER);
		PersistentLayer.setApikey(cloud.apiKey(Shared.USER));
	}

	/**
	 * Runs the main looper and the controller's until the condition holds, 15 s at the most.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Controller.getInstance().getInboxHandler().getLooper()).idle();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static Object getStatic(Class<?> klass, String name) throws Exception {
		Field field = klass.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void setStatic(Class<?> klass, String name, Object value) throws Exception {
		Field field = klass.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
