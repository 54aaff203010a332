package com.alvatra.accontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as it runs: screens are opened from the intents the app starts, and the main
 * looper is run while the managers' threads post their callbacks to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@After
	public void stopManagers() {
		if (MainApplication.deviceManager != null) {
			MainApplication.deviceManager.stopManager();
		}
		MainApplication.deviceManager = null;
		MainApplication.connectionManager = null;
	}

	/** Runs the main looper, its clock keeping up with real time, until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static ConnectionTypeActivity startApp() {
		return Robolectric.buildActivity(ConnectionTypeActivity.class).setup().get();
	}

	/** Waits for the activity that "from" starts next and opens it as the system would. */
	protected static <T extends Activity> T openStarted(Activity from, Class<T> type) {
		return controlStarted(from, type).get();
	}

	/** The same, keeping the controller through which the system drives the open activity. */
	protected static <T extends Activity> ActivityController<T> controlStarted(Activity from, Class<T> type) {
		waitFor("a started activity", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Picks the open schedule's start time in its dialog and confirms it. */
	protected static void pickStartTime(Activity details, int hour, int minute) {
		details.findViewById(R.id.fragment_acschedule_button_from).performClick();
		TimePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_timeselect_picker);
		picker.setHour(hour);
		picker.setMinute(minute);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_timeselect_button_ok).performClick();
	}

	/** A finger put down on the view (and lifted), at its centre or at x, y. */
	protected static void touch(View view) {
		touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	protected static void touch(View view, float x, float y) {
		assertNotNull(view);
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
