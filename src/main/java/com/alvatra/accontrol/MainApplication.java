package com.alvatra.accontrol;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.alvatra.accontrol.connection.ConnectionManager;
import com.alvatra.accontrol.device.DeviceManager;

/**
 * Holds what the screens share: the user settings, the running connection and device managers
 * and the app wide font.
 */
public class MainApplication extends Application {

	public static UserSettings userSettings = null;
	public static ConnectionManager connectionManager = null;
	public static DeviceManager deviceManager = null;
	public static Typeface fontsRobotoBoldCondensed = null;

	private static Context appContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}
}
