package com.alvatra.accontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

		ConnectionTypeActivity activity = Robolectric.buildActivity(ConnectionTypeActivity.class, launch).setup().get();

		TextView version = activity.findViewById(R.id.connectiontype_textview_version);
		assertEquals("v" + versionName, version.getText().toString());
		assertNotNull(MainApplication.getAppContext());
	}
}
