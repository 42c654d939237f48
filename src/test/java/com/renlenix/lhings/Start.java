/*
 * Runs the app from LauncherActivity against an in-process Cloud and follows each activity it
 * starts, printing every screen's visible texts. It then renders the last screen to a PNG. The
 * cloud is stopped in finally, so its ports are freed even when a step throws.
 */
package com.renlenix.lhings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlenix.lhings.view.activities.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import cloud.Cloud;

/**
 * The program's start (README): the cloud stand-in, then LauncherActivity, followed as far as the
 * app goes by itself. Prints each screen and saves the last one as target/last-screen.png.
 */
@RunWith(LhingsTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Cloud cloud = new Cloud();
		cloud.start();
		try {
			Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
			while (true) {
				// Forty idle passes with 50 ms sleeps, about two seconds, let background work post
				// back to the main looper before the screen is read.
				for (int i = 0; i < 40; i++) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(50);
				}
				System.out.println("Screen: " + activity.getClass().getSimpleName());
				printTexts(activity.getWindow().getDecorView());
				Intent next = shadowOf(activity).getNextStartedActivity();
				// The walk ends when no activity was started or the intent names no component.
				if (next == null || next.getComponent() == null)
					break;
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
			}
			View root = activity.getWindow().getDecorView();
			// Sizes are raised to at least 1 because Bitmap.createBitmap rejects a zero width or
			// height.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The target directory must already exist, or opening the file throws.
			try (FileOutputStream out = new FileOutputStream(new File("target", "last-screen.png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			cloud.stop();
		}
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
