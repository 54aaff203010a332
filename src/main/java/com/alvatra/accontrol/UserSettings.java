/*
 * Keeps the user's addresses, ports, password choice, version flag and device names in memory. The
 * constructor loads them all from their own preferences file, and only saveSettings writes them
 * back. Device names are looked up by their byte number and fall back to a default name from
 * resources. The file holds one fixed key per setting plus one prefixed key per named device.
 */
package com.alvatra.accontrol;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's settings, kept in a preferences file of their own. The options screen keeps its
 * preferences in the default file, where every key it does not know is a device number, so
 * nothing of this class may go there.
 */
public class UserSettings implements Cloneable {

	private static final String PREFERENCES_NAME = "user_settings";
	private static final String KEY_IPADDRESS_IN = "ipaddressin";
	private static final String KEY_PORT_IN = "portin";
	private static final String KEY_IPADDRESS_OUT = "ipaddressout";
	private static final String KEY_PORT_OUT = "portout";
	private static final String KEY_COMPWD = "compwd";
	private static final String KEY_USE_COMPWD = "usecompwd";
	private static final String KEY_PRO_VERSION = "proversion";
	/**
	 * Each device name is stored under this prefix followed by its number key, such as
	 * devicename_-72.
	 */
	private static final String KEY_DEVICE_NAME_PREFIX = "devicename_";

	private Context context;
	// "" and 0 mean the side is not configured
	private String ipAddressIn;
	private int portIn;
	private String ipAddressOut;
	private int portOut;
	private String comPwd;
	private boolean useComPwd;
	private boolean proVersion;
	// key: device number in decimal, as String.valueOf(byte)
	private HashMap<String, String> devicesNamesMapping = new HashMap<String, String>();

	public UserSettings(Context context) {
		// The application context lets this long-lived object keep no activity alive.
		this.context = context.getApplicationContext();
		SharedPreferences sp = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Each setting is read with the default that marks it unset, so a missing file gives empty
		// addresses, zero ports and both flags false.
		ipAddressIn = sp.getString(KEY_IPADDRESS_IN, "");
		portIn = sp.getInt(KEY_PORT_IN, 0);
		ipAddressOut = sp.getString(KEY_IPADDRESS_OUT, "");
		portOut = sp.getInt(KEY_PORT_OUT, 0);
		comPwd = sp.getString(KEY_COMPWD, "");
		useComPwd = sp.getBoolean(KEY_USE_COMPWD, false);
		proVersion = sp.getBoolean(KEY_PRO_VERSION, false);
		// Every entry whose key starts with the prefix becomes a device name, keyed by the rest of
		// the key. String.valueOf turns a non-string value into text, and a null value into
		// "null".
		for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
			if (entry.getKey().startsWith(KEY_DEVICE_NAME_PREFIX)) {
				devicesNamesMapping.put(entry.getKey().substring(KEY_DEVICE_NAME_PREFIX.length()),
						String.valueOf(entry.getValue()));
			}
		}
	}

	public void saveSettings() {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		// Clearing first makes the file mirror this object exactly. A device name removed from the
		// map is also removed from the file, and any other keys in it are dropped.
		editor.clear();
		editor.putString(KEY_IPADDRESS_IN, ipAddressIn);
		editor.putInt(KEY_PORT_IN, portIn);
		editor.putString(KEY_IPADDRESS_OUT, ipAddressOut);
		editor.putInt(KEY_PORT_OUT, portOut);
		editor.putString(KEY_COMPWD, comPwd);
		editor.putBoolean(KEY_USE_COMPWD, useComPwd);
		editor.putBoolean(KEY_PRO_VERSION, proVersion);
		for (Map.Entry<String, String> entry : devicesNamesMapping.entrySet()) {
			editor.putString(KEY_DEVICE_NAME_PREFIX + entry.getKey(), entry.getValue());
		}
		// commit writes synchronously on the calling thread, so the file is up to date when this
		// returns.
		editor.commit();
	}

	/**
	 * A copy whose device names are its own, so later edits of either do not reach the other.
	 */
	@Override
	public UserSettings clone() {
		try {
			// super.clone copies fields shallowly. The strings are immutable and the context may
			// be shared, so only the map needs a new instance.
			UserSettings copy = (UserSettings) super.clone();
			copy.devicesNamesMapping = new HashMap<String, String>(devicesNamesMapping);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Unreachable, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	public String getIpAddressIn() {
		return ipAddressIn;
	}

	public void setIpAddressIn(String ipAddressIn) {
		this.ipAddressIn = ipAddressIn;
	}

	public int getPortIn() {
		return portIn;
	}

	public void setPortIn(int portIn) {
		this.portIn = portIn;
	}

	public String getIpAddressOut() {
		return ipAddressOut;
	}

	public void setIpAddressOut(String ipAddressOut) {
		this.ipAddressOut = ipAddressOut;
	}

	public int getPortOut() {
		return portOut;
	}

	public void setPortOut(int portOut) {
		this.portOut = portOut;
	}

	public String getComPwd() {
		return comPwd;
	}

	public void setComPwd(String comPwd) {
		this.comPwd = comPwd;
	}

	public boolean getUseComPwd() {
		return useComPwd;
	}

	public void setUseComPwd(boolean useComPwd) {
		this.useComPwd = useComPwd;
	}

	public boolean isProVersion() {
		return proVersion;
	}

	public void setProVersion(boolean proVersion) {
		this.proVersion = proVersion;
	}

	public HashMap<String, String> getDevicesNamesMapping() {
		// The live map: changes made through it show up here and are written by the next
		// saveSettings.
		return devicesNamesMapping;
	}

	public void setDevicesNamesMapping(HashMap<String, String> devicesNamesMapping) {
		// Copies the given map, so the caller's later edits do not reach these settings.
		this.devicesNamesMapping = new HashMap<String, String>(devicesNamesMapping);
	}

	public void setDeviceName(byte number, String name) {
		// The key is the signed decimal of the byte, so number 0xB8 is stored under "-72".
		devicesNamesMapping.put(String.valueOf(number), name);
	}

	/**
	 * A device the user has not named gets the default name with its number.
	 */
	public String getDeviceName(byte number) {
		String name = devicesNamesMapping.get(String.valueOf(number));
		if (name == null) {
			// The default name is formatted with the byte number; the demo grid shows "Unit B8"
			// for an unnamed 0xB8.
			name = context.getString(R.string.default_device_name, number);
		}
		return name;
	}
}
