package com.alvatra.accontrol.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

public class Utils {

	private static final Pattern IP_ADDRESS = Pattern.compile(
			"((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");
	// Labels of letters, digits and inner hyphens; the last one is not all digits.
	private static final Pattern FQDN_ADDRESS = Pattern.compile(
			"(?=.{1,253}$)([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)*(?=[a-zA-Z0-9-]*[a-zA-Z])[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?");

	/**
	 * No title and a full-screen window; must be called before setContentView.
	 */
	public static void setFullscreen(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * The whole asset as UTF-8 text, or "" when it cannot be read.
	 */
	public static String readTextFileFromAsset(Context context, String fileName) {
		try (InputStream in = context.getAssets().open(fileName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.w("synlg-acc", "Utils:readTextFileFromAsset() " + fileName + ": " + e);
			return "";
		}
	}

	public static boolean isValidIpAddress(String address) {
		return address != null && IP_ADDRESS.matcher(address).matches();
	}

	public static boolean isValidFqdnAddress(String address) {
		return address != null && FQDN_ADDRESS.matcher(address).matches();
	}

	public static boolean isValidPort(String port) {
		if (port == null || !port.matches("[0-9]{1,5}")) {
			return false;
		}
		int value = Integer.parseInt(port);
		return value >= 1 && value <= 65535;
	}

	/**
	 * The number, or 0 when the text is not one.
	 */
	public static int str2int(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String shortarr2str(short[] values) {
		return Arrays.toString(values);
	}
}
