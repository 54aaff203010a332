/*
 * Checks the start screen as the system launches it: the launcher intent must name
 * ConnectionTypeActivity, the screen must show the package's version name with a leading v, and
 * each logo button must open the web address in its string resource. It runs under the Robolectric
 * runner directly, without the shared test base class.
 */
package com.alvatra.accontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsVersionName() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ConnectionTypeActivity.class.getName(), launch.getComponent().getClassName());
		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertNotNull(versionName);

		// The activity is built from the launcher intent itself, so the check covers what the
		// system would start.
		ConnectionTypeActivity activity = Robolectric.buildActivity(ConnectionTypeActivity.class, launch).setup().get();

		TextView version = activity.findViewById(R.id.connectiontype_textview_version);
		assertEquals("v" + versionName, version.getText().toString());
		assertNotNull(MainApplication.getAppContext());
	}

	@Test
	public void logosOpenTheirWebAddresses() {
		ConnectionTypeActivity activity = Robolectric.buildActivity(ConnectionTypeActivity.class).setup().get();
		int[][] logos = {{R.id.connectiontype_button_lg, R.string.url_button_lg},
				{R.id.connectiontype_button_synergy, R.string.url_button_synergy}};
		// getNextStartedActivity takes each intent off the queue, so each pass of the loop sees
		// only the intent from its own logo's click.
		for (int[] logo : logos) {
			activity.findViewById(logo[0]).performClick();
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(activity.getString(logo[1]), view.getDataString());
		}
	}
}
