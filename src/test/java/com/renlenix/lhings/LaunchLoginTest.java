/*
 * Tests the launch and login screens under Robolectric against the test cloud's shared account.
 * Each test starts from Harness.setUp's fresh singletons. login() fills in the form and clicks
 * access, and next() waits for the activity to finish and returns the class it started. Assertions
 * read from PersistentLayer the stored API key, username, password and logged flag, as well as the
 * latest toast, the fields' background colors and the progress bar. browser() registers an
 * activity for https VIEW intents so that the links can resolve.
 */
package com.renlenix.lhings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.utils.Constants;
import com.renlenix.lhings.view.activities.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import cloud.Cloud;
import cloud.Shared;

@RunWith(LhingsTestRunner.class)
public class LaunchLoginTest {

	private Cloud cloud;

	@Before
	public void setUp() throws Exception {
		cloud = Harness.setUp();
	}

	// The launcher opens FirstActivity on a fresh install, LoaderActivity when kept logged in
	@Test
	public void launcherChoosesScreen() throws Exception {
		// A fresh install has no logged flag; setting the flag sends the launcher to the loader.
		assertEquals(FirstActivity.class.getName(), next(Robolectric.buildActivity(LauncherActivity.class).setup().get()));
		PersistentLayer.setLogged(true);
		assertEquals(LoaderActivity.class.getName(), next(Robolectric.buildActivity(LauncherActivity.class).setup().get()));
	}

	// FirstActivity's buttons open the login screen and, when a browser exists, the registration page
	@Test
	public void firstActivityButtons() throws Exception {
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		first.findViewById(R.id.login).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		first.findViewById(R.id.register).performClick();
		// With no activity for the registration link, nothing is started.
		assertNull(shadowOf(first).getNextStartedActivity());
		browser();
		first.findViewById(R.id.register).performClick();
		assertEquals(Constants.LHINGS_INVITATION_URI, shadowOf(first).getNextStartedActivity().getDataString());
	}

	// The shared account logs in: API key from the cloud stored, LoaderActivity, not kept logged; a login screen left before opens nothing
	@Test
	public void loginGetsApiKey() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup().pause().stop().destroy();
		LoginActivity login = login(Shared.PASSWORD, false);
		assertEquals(LoaderActivity.class.getName(), next(login));
		// The login started only one activity, and the screen left earlier started none.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(cloud.apiKey(Shared.USER), PersistentLayer.getApiKey());
		assertEquals(Shared.USER, PersistentLayer.getUsername());
		assertFalse(PersistentLayer.IsLogged());
		// Without keep-logged-in, the password is stored as empty.
		assertEquals("", PersistentLayer.getPassword());
	}

	// "keep me logged in" stores the password and the logged flag
	@Test
	public void keepLoggedIn() throws Exception {
		next(login(Shared.PASSWORD, true));
		assertTrue(PersistentLayer.IsLogged());
		assertEquals(Shared.PASSWORD, PersistentLayer.getPassword());
	}

	// A bad email is refused before any request; a wrong password (207) gives the login error
	@Test
	public void loginErrors() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, "not-an-email", Shared.PASSWORD);
		Harness.waitFor(() -> true);
		assertEquals(login.getString(R.string.mail_error), ShadowToast.getTextOfLatestToast());
		// The malformed email is caught locally: a toast, a red email field and a hidden progress
		// bar.
		assertTrue(red(login, R.id.email));
		assertEquals(View.GONE, login.findViewById(R.id.progress_bar).getVisibility());
		login = login("wrong", false);
		String error = login.getString(R.string.login_error);
		Harness.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(red(login, R.id.email) && red(login, R.id.password));
		assertFalse(login.isFinishing());
		// A failed login leaves the API key empty.
		assertEquals("", PersistentLayer.getApiKey());
	}

	// With no network the screen says so on start (onCreate) and on a login attempt (225)
	@Test
	public void noNetwork() throws Exception {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String notice = login.getString(R.string.no_connection_message);
		// The notice appears on start alone, before any login attempt.
		assertEquals(notice, ShadowToast.getTextOfLatestToast());
		// The reset makes the next wait need a new toast, not the one shown on start.
		ShadowToast.reset();
		type(login, Shared.USER, Shared.PASSWORD);
		Harness.waitFor(() -> notice.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, login.findViewById(R.id.progress_bar).getVisibility());
		assertFalse(login.isFinishing());
	}

	// The reminder link opens the password reminder page
	@Test
	public void reminderLink() {
		browser();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.pwd_reminder).performClick();
		assertEquals("https://portal.example/laas/goRemindPassword", shadowOf(login).getNextStartedActivity().getDataString());
	}

	private static LoginActivity login(String password, boolean keep) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The checkbox is clicked before the form is sent.
		if (keep)
			login.findViewById(R.id.keep_logged_in).performClick();
		type(login, Shared.USER, password);
		return login;
	}

	private static void type(Activity login, String email, String password) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.access).performClick();
	}

	private static boolean red(Activity activity, int id) {
		// True only for the error background this comparison expects on a field.
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor() == 0xFFFF9494;
	}

	private static String next(Activity activity) throws Exception {
		// Waits for the activity to finish; the started activity is queued by then.
		Harness.waitFor(activity::isFinishing);
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static void browser() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		// addIntentFilterForActivity throws a checked exception for an unknown component, so the
		// activity is added first and any exception becomes a test failure.
		pm.addActivityIfNotPresent(browser);
		try {
			pm.addIntentFilterForActivity(browser, filter);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
