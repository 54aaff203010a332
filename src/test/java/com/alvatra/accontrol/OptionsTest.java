/*
 * Tests the options screen. Each test starts from settings saved in the @Before method, opens
 * OptionsActivity with the start screen's settings button and sets the text of its
 * EditTextPreference fields directly. Entries are checked against the toast they raise and against
 * both the live MainApplication.userSettings and a freshly loaded UserSettings; save and cancel
 * both finish the screen, and cancel puts back what was saved before. The detect preference scans
 * a ModbusGate in this JVM; the detect tests check that the outside address is tried five seconds
 * after the inside try fails.
 */
package com.alvatra.accontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvatra.accontrol.billing.BillingActivity;
import com.alvatra.accontrol.fragments.DeviceLimitDialog;

import gate.ModbusGate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;

/**
 * Warnings are suppressed because the screen is built from the deprecated android.preference
 * classes.
 */
@SuppressWarnings("deprecation")
public class OptionsTest extends AppTestBase {

	private final Context context = RuntimeEnvironment.getApplication();
	private ModbusGate gate;

	@Before
	public void saveSettings() throws IOException {
		gate = new ModbusGate(0);
		gate.load(Paths.get("stubs/gate/registers.txt"));
		UserSettings settings = new UserSettings(context);
		settings.setIpAddressIn("192.168.1.20");
		settings.setPortIn(502);
		settings.setIpAddressOut("gate.example.com");
		settings.setPortOut(8502);
		settings.setComPwd("pw");
		// Unit 0x12 gets a name so that its title can be checked; its preference key is 18, the
		// decimal form of 0x12.
		settings.setDeviceName((byte) 0x12, "Bedroom");
		settings.saveSettings();
	}

	@After
	public void stopGate() throws IOException {
		gate.close();
	}

	/**
	 * Opens options the way a user does, through the settings button on a new start screen.
	 */
	private static OptionsActivity openOptions() {
		ConnectionTypeActivity start = startApp();
		start.findViewById(R.id.connectiontype_button_settings).performClick();
		return openStarted(start, OptionsActivity.class);
	}

	private static EditTextPreference field(OptionsActivity options, String key) {
		return (EditTextPreference) options.findPreference(key);
	}

	/** Enters a value as the preference's dialog does on OK; returns the toast it gave, if any. */
	private static String enter(OptionsActivity options, String key, String value) {
		// Toasts are cleared first, so a null result means this entry raised no toast, rather than
		// an earlier toast being read.
		ShadowToast.reset();
		field(options, key).setText(value);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Finds the preference's row by identity in the list adapter and clicks that position with no
	 * row view; the test fails if the key isn't in the list.
	 */
	private static void clickPreference(OptionsActivity options, String key) {
		ListView list = options.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == options.findPreference(key)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/**
	 * Returns the titles in the devicelist category in order, which is where detected units and
	 * their names appear.
	 */
	private static String[] unitTitles(OptionsActivity options) {
		PreferenceCategory units = (PreferenceCategory) options.findPreference("devicelist");
		String[] titles = new String[units.getPreferenceCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = units.getPreference(i).getTitle().toString();
		}
		return titles;
	}

	private void pointInsideAtGate() {
		UserSettings settings = new UserSettings(context);
		settings.setIpAddressIn("127.0.0.1");
		settings.setPortIn(gate.getPort());
		settings.saveSettings();
	}

	/**
	 * Inside points at a port that was just closed, so it is refused; outside reaches the gate by
	 * host name, and PRO is on so all three units can be listed.
	 */
	private void refuseInsideAndPointOutsideAtGate() throws IOException {
		UserSettings settings = new UserSettings(context);
		try (ServerSocket closed = new ServerSocket(0)) {
			settings.setPortIn(closed.getLocalPort());
		}
		settings.setIpAddressIn("127.0.0.1");
		settings.setIpAddressOut("localhost");
		settings.setPortOut(gate.getPort());
		settings.setProVersion(true);
		settings.saveSettings();
	}

	@Test
	public void fieldsShowSavedSettingsAndSaveKeepsChanges() {
		OptionsActivity options = openOptions();
		assertEquals("192.168.1.20", field(options, "ipaddressin").getText());
		assertEquals("502", field(options, "portin").getText());
		assertEquals("gate.example.com", field(options, "ipaddressout").getText());
		assertEquals("8502", field(options, "portout").getText());
		assertEquals("pw", field(options, "compwd").getText());
		assertEquals("Bedroom", unitTitles(options)[0]);

		enter(options, "ipaddressin", "10.0.0.7");
		enter(options, "portin", "1502");
		// An empty password is accepted, and once saved it turns the password flag off.
		enter(options, "compwd", "");
		options.findViewById(R.id.options_button_save).performClick();
		assertTrue(options.isFinishing());
		UserSettings saved = new UserSettings(context);
		assertEquals("10.0.0.7", saved.getIpAddressIn());
		assertEquals(1502, saved.getPortIn());
		assertEquals("", saved.getComPwd());
		assertFalse(saved.getUseComPwd());
	}

	@Test
	public void invalidEntriesAreRefusedWithTheOldValueBack() {
		OptionsActivity options = openOptions();
		// This is the live settings object, so the checks after the loop see anything a refused
		// entry might have changed in it.
		UserSettings settings = MainApplication.userSettings;
		// Each row holds the key, the entry, the toast expected, and the value the field must show
		// again after the entry is refused.
		String[][] refused = {
				{"ipaddressin", "", "The inside address is required.", "192.168.1.20"},
				{"ipaddressin", "192.168.1.256", "This address is not valid.", "192.168.1.20"},
				{"portin", "", "The inside port is required.", "502"},
				{"portin", "65536", "The port must be a number from 1 to 65535.", "502"},
				{"ipaddressout", "gate example", "This address is not valid.", "gate.example.com"},
				{"portout", "0", "The port must be a number from 1 to 65535.", "8502"},
				{"compwd", "12345678901", "The password can have at most 10 characters.", "pw"}};
		for (String[] entry : refused) {
			// The entry serves as the assertion message, so a failing row names itself.
			assertEquals(entry[1], entry[2], enter(options, entry[0], entry[1]));
			assertEquals(entry[1], entry[3], field(options, entry[0]).getText());
		}
		assertEquals("192.168.1.20", settings.getIpAddressIn());
		assertEquals(502, settings.getPortIn());
		assertEquals("gate.example.com", settings.getIpAddressOut());
		assertEquals(8502, settings.getPortOut());
		assertEquals("pw", settings.getComPwd());

		// the outside side may stay empty or take a host name
		assertEquals(null, enter(options, "ipaddressout", ""));
		assertEquals(null, enter(options, "portout", ""));
		assertEquals("", settings.getIpAddressOut());
		// An empty outside port is stored as 0.
		assertEquals(0, settings.getPortOut());
		assertEquals(null, enter(options, "ipaddressout", "router.example.net"));
		assertEquals("router.example.net", settings.getIpAddressOut());
		// Ten characters is the longest password accepted, one less than the eleven refused above,
		// and it turns the password flag on.
		assertEquals(null, enter(options, "compwd", "1234567890"));
		assertTrue(settings.getUseComPwd());
	}

	@Test
	public void cancelRestoresEveryField() {
		OptionsActivity options = openOptions();
		enter(options, "ipaddressin", "10.0.0.7");
		enter(options, "portin", "1502");
		enter(options, "ipaddressout", "");
		enter(options, "portout", "");
		enter(options, "compwd", "secret");
		// Key 18 is unit 0x12; renaming it changes its title and the live setting at once, before
		// any save.
		field(options, "18").setText("Kitchen");
		assertEquals("Kitchen", unitTitles(options)[0]);
		assertEquals("Kitchen", MainApplication.userSettings.getDeviceName((byte) 0x12));

		options.findViewById(R.id.options_button_cancel).performClick();
		assertTrue(options.isFinishing());
		// Both the live object and one read fresh from storage must hold the values saved before
		// the edits.
		for (UserSettings settings : new UserSettings[] {MainApplication.userSettings, new UserSettings(context)}) {
			assertEquals("192.168.1.20", settings.getIpAddressIn());
			assertEquals(502, settings.getPortIn());
			assertEquals("gate.example.com", settings.getIpAddressOut());
			assertEquals(8502, settings.getPortOut());
			assertEquals("pw", settings.getComPwd());
			assertEquals("Bedroom", settings.getDeviceName((byte) 0x12));
		}
	}

	@Test
	public void helpShowsTheOptionsHelp() {
		OptionsActivity options = openOptions();
		options.findViewById(R.id.options_button_help).performClick();
		HelpActivity help = openStarted(options, HelpActivity.class);
		String text = ((TextView) help.findViewById(R.id.help_textview_content)).getText().toString();
		assertTrue(text, text.startsWith("Options"));
	}

	@Test
	public void detectListsTheGatesUnitsAndOffersProOverTheFreeLimit() {
		pointInsideAtGate();
		OptionsActivity options = openOptions();
		// Without PRO, the scan of this gate lists two units and then shows the limit dialog.
		clickPreference(options, "detect");
		waitFor("the device limit dialog", () -> ShadowDialog.getLatestDialog() instanceof DeviceLimitDialog);
		// The second title is Bedroom because unit 0x12 was named in the @Before method.
		assertEquals("Unit 11,Bedroom", String.join(",", unitTitles(options)));

		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_devicelimit_button_buypro).performClick();
		Intent billing = shadowOf(options).getNextStartedActivity();
		assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
		assertEquals("synergy_pro", billing.getStringExtra("product_sku"));
	}

	@Test
	public void detectTriesOutsideFiveSecondsAfterInsideFails() throws IOException {
		refuseInsideAndPointOutsideAtGate();
		OptionsActivity options = openOptions();
		// The time is taken before the click, and at least 5000 ms must pass before the three
		// units are listed, because outside is only tried five seconds after inside is refused.
		long started = SystemClock.uptimeMillis();
		clickPreference(options, "detect");
		waitFor("the units", () -> unitTitles(options).length == 3);
		assertTrue(SystemClock.uptimeMillis() - started >= 5000);
		assertEquals("Unit 11,Bedroom,Unit 21", String.join(",", unitTitles(options)));
		// The connecting dialog must be gone once the units are listed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cancelledDetectLeavesNoOutsideTryForTheNextOne() throws IOException {
		refuseInsideAndPointOutsideAtGate();
		// This socket is bound but never accepted from, and it stays open for the whole test.
		try (ServerSocket silent = new ServerSocket(0)) {
			OptionsActivity options = openOptions();
			clickPreference(options, "detect");
			long failed = SystemClock.uptimeMillis();
			// The cancel comes two seconds in, so an outside try left pending from the first
			// detect would fire about three seconds into the second one, under the 5000 ms bound
			// checked below.
			waitFor("two seconds", () -> SystemClock.uptimeMillis() - failed >= 2000);
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_connecting_button_cancel).performClick();

			// inside now answers nothing, so outside is due five seconds after that try fails
			enter(options, "portin", String.valueOf(silent.getLocalPort()));
			long started = SystemClock.uptimeMillis();
			clickPreference(options, "detect");
			waitFor("the units", () -> unitTitles(options).length == 3);
			assertTrue(SystemClock.uptimeMillis() - started >= 5000);
		}
	}
}
