/*
 * Drives the app against a ModbusGate in this JVM, which is loaded from a register file before
 * each test and closed after it. Most tests save an inside or outside address and port in
 * UserSettings, open the start screen, click a connection button and check the grid, details
 * screen or dialog that follows. Some change gate registers while a screen is open, or read
 * registers after a click, to check that data passes both ways. The last two tests skip the
 * screens and use ConnectionManager directly on the same gate. Results that appear later are
 * awaited with waitFor instead of being asserted at once.
 */
package com.alvatra.accontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvatra.accontrol.billing.BillingActivity;
import com.alvatra.accontrol.connection.ConnectionManager;
import com.alvatra.accontrol.connection.ModbusConnection;
import com.alvatra.accontrol.device.Device;
import com.alvatra.accontrol.device.DeviceSchedule;
import com.alvatra.accontrol.fragments.ConnectionFailedDialog;
import com.alvatra.accontrol.fragments.GateBusyErrorDialog;
import com.alvatra.accontrol.fragments.NoNetworkDialog;
import com.alvatra.accontrol.fragments.NoSettingsDialog;
import com.alvatra.accontrol.fragments.ScheduleErrorDialog;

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
import java.util.List;

/**
 * The jobs that talk to the gate, with the gate stand-in in this JVM and the app's own settings
 * pointing at it.
 */
public class GateTest extends AppTestBase {

	/**
	 * Each test gets a new gate from startGate, so register changes made by one test don't carry
	 * into the next.
	 */
	private ModbusGate gate;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startGate() throws IOException {
		// No test uses a fixed port: every address the tests save takes its port from
		// gate.getPort().
		gate = new ModbusGate(0);
		gate.load(Paths.get("stubs/gate/registers.txt"));
	}

	@After
	public void stopGate() throws IOException {
		// Runs even when a test fails, so a gate left over from one test can't answer the next
		// test's connection.
		gate.close();
	}

	/**
	 * Saves both address and port pairs and the password in one save. Tests pass an empty address
	 * with port 0 for the side they don't use, and port 0 on the side they do use is what brings
	 * up the no-settings dialog.
	 */
	private void saveSettings(String insideAddress, int insidePort, String outsideAddress, int outsidePort, String password) {
		UserSettings settings = new UserSettings(context);
		settings.setIpAddressIn(insideAddress);
		settings.setPortIn(insidePort);
		settings.setIpAddressOut(outsideAddress);
		settings.setPortOut(outsidePort);
		settings.setComPwd(password);
		settings.saveSettings();
	}

	/**
	 * The port was free a moment ago and nothing listens on it once try-with-resources has closed
	 * the socket, so a connection to it is refused instead of answered.
	 */
	private static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Builds the item view for one position with no view to recycle and reads one TextView from
	 * it, which gives what the adapter shows without laying out the grid.
	 */
	private static String gridText(GridView grid, int position, int id) {
		View item = grid.getAdapter().getView(position, null, grid);
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	/**
	 * Waits until the newest dialog exists and is showing before it clicks, because a dialog
	 * raised by a later result may not be there yet when the triggering click returns.
	 */
	private static void clickWhenShown(int id) {
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/**
	 * Clicks the given connection button on a new start screen and returns the DeviceGridActivity
	 * it launches; callers must save the settings first.
	 */
	private DeviceGridActivity connect(int buttonId) {
		ConnectionTypeActivity start = startApp();
		start.findViewById(buttonId).performClick();
		return openStarted(start, DeviceGridActivity.class);
	}

	/**
	 * Zeroes registers 8 and 15 before connecting inside. With the loaded register file, the
	 * connect then opens DeviceDetailsActivity for unit 0x11 instead of the grid, and the tests
	 * below rely on that.
	 */
	private DeviceDetailsActivity connectToOneUnit() {
		gate.set(8, 0);
		gate.set(15, 0);
		saveSettings("127.0.0.1", gate.getPort(), "", 0, "");
		ConnectionTypeActivity start = startApp();
		start.findViewById(R.id.connectiontype_button_connection_in).performClick();
		return openStarted(start, DeviceDetailsActivity.class);
	}

	@Test
	public void insideShowsTheGatesUnitsUpToTheFreeLimit() {
		saveSettings("127.0.0.1", gate.getPort(), "", 0, "");
		DeviceGridActivity gridActivity = connect(R.id.connectiontype_button_connection_in);
		// The default of true makes this check fail if the extra is missing, so it shows that the
		// grid was opened with demo set to false.
		assertFalse(gridActivity.getIntent().getBooleanExtra("demo", true));
		GridView grid = gridActivity.findViewById(R.id.devicegrid_gridview_list);
		// The register file holds three units, as the PRO test below shows, but without PRO the
		// grid lists only two.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Unit 11", gridText(grid, 0, R.id.item_grid_device_textview_name));
		assertEquals("22°C", gridText(grid, 0, R.id.item_grid_device_textview_tempset));
		assertEquals("19°C", gridText(grid, 1, R.id.item_grid_device_textview_tempcurrent));
	}

	@Test
	public void withProTheGridShowsEveryUnit() {
		saveSettings("127.0.0.1", gate.getPort(), "", 0, "");
		UserSettings settings = new UserSettings(context);
		// PRO is saved in a second save, on top of the connection settings; with it the same
		// register file gives three units.
		settings.setProVersion(true);
		settings.saveSettings();
		GridView grid = connect(R.id.connectiontype_button_connection_in).findViewById(R.id.devicegrid_gridview_list);
		assertEquals(3, grid.getAdapter().getCount());
	}

	@Test
	public void outsideConnectsThroughTheOutsideSettings() {
		// Inside is left empty with port 0, so the grid can only come from the outside pair, which
		// names the gate by host name here.
		saveSettings("", 0, "localhost", gate.getPort(), "");
		GridView grid = connect(R.id.connectiontype_button_connection_out).findViewById(R.id.devicegrid_gridview_list);
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void oneUnitOpensItsDetailsDirectly() {
		DeviceDetailsActivity details = connectToOneUnit();
		// Only unit 0x11 is left after connectToOneUnit, and it must open as a real unit, not in
		// demo mode.
		assertEquals((byte) 0x11, details.getDevice().getNumber());
		assertFalse(details.isDemoMode());
	}

	@Test
	public void withoutNetworkTheNoNetworkDialogOffersWirelessSettings() {
		ConnectionTypeActivity start = startApp();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is removed after the start screen is up and before the click, so the
		// click finds no network; no gate settings are saved in this test.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		start.findViewById(R.id.connectiontype_button_connection_in).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof NoNetworkDialog);
		clickWhenShown(R.id.dialog_nonetwork_button_enable);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(start).getNextStartedActivity().getAction());
		// The click stops at the dialog, so MainApplication.deviceManager stays null.
		assertNull(MainApplication.deviceManager);
	}

	@Test
	public void withoutAddressOrPortTheNoSettingsDialogOpensOptions() {
		// An address with port 0 counts as missing settings, and the outside pair is empty too, so
		// both buttons must bring up the no-settings dialog.
		saveSettings("127.0.0.1", 0, "", 0, "");
		ConnectionTypeActivity start = startApp();
		start.findViewById(R.id.connectiontype_button_connection_in).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof NoSettingsDialog);
		start.findViewById(R.id.connectiontype_button_connection_out).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof NoSettingsDialog);
		clickWhenShown(R.id.dialog_nosettings_button_yes);
		assertEquals(OptionsActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noGateListeningShowsTheConnectionFailedHelp() throws IOException {
		saveSettings("127.0.0.1", closedPort(), "", 0, "");
		ConnectionTypeActivity start = startApp();
		start.findViewById(R.id.connectiontype_button_connection_in).performClick();
		// The refusal is reported only after the connection attempt fails, not during the click,
		// so the dialog is waited for.
		waitFor("the failed dialog", () -> ShadowDialog.getLatestDialog() instanceof ConnectionFailedDialog);
		String text = ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.dialog_connection_failed_textview_description)).getText().toString();
		assertTrue(text, text.startsWith("The gate can't be reached"));
		clickWhenShown(R.id.dialog_connection_failed_button_ok);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void gateBusyAfterConnectingShowsTheBusyDialog() {
		// In the first case the gate is changed only before connecting; in the second case,
		// further down, register 0 gets a different value before a second click. Both cases must
		// end in GateBusyErrorDialog.
		gate.set(0, 1, 9);
		saveSettings("127.0.0.1", gate.getPort(), "", 0, "");
		ConnectionTypeActivity start = startApp();
		start.findViewById(R.id.connectiontype_button_connection_in).performClick();
		waitFor("the busy dialog", () -> ShadowDialog.getLatestDialog() instanceof GateBusyErrorDialog);
		Dialog busy = ShadowDialog.getLatestDialog();
		assertTrue(busy.isShowing());
		busy.findViewById(R.id.dialog_gatebusy_button_ok).performClick();
		assertFalse(busy.isShowing());
		// Dismissing the busy dialog must leave the start screen in place, with no activity
		// launched.
		assertNull(shadowOf(start).getNextStartedActivity());

		// busy already when it connects
		gate.set(0, 9);
		start.findViewById(R.id.connectiontype_button_connection_in).performClick();
		// The dismissed dialog stays the latest one until a new dialog appears, so the condition
		// requires a different instance to show that the second click raised its own dialog.
		waitFor("the busy dialog again", () -> ShadowDialog.getLatestDialog() != busy
				&& ShadowDialog.getLatestDialog() instanceof GateBusyErrorDialog);
	}

	@Test
	public void controlChangeIsWrittenToTheGate() {
		DeviceDetailsActivity details = connectToOneUnit();
		// The heat mode button and the plasma image are touched, and the write is then awaited on
		// registers 3 and 5 and on the toast that names the unit.
		touch(details.findViewById(R.id.fragment_accontrol_button_mode_3));
		touch(details.findViewById(R.id.fragment_accontrol_imageview_plasma));
		waitFor("the unit on the gate", () -> gate.get(3) == Device.MODE_HEAT && gate.get(5) == 0x0209);
		waitFor("the sent toast", () -> "Unit 11: settings sent".equals(ShadowToast.getTextOfLatestToast()));
		// This is checked only after the write has landed, so a write that also changed register 1
		// would fail here.
		assertEquals("the unit's identity stays", 0x0411, gate.get(1));
	}

	@Test
	public void savedScheduleIsWrittenToTheGatesScheduleRegisters() {
		UserSettings settings = new UserSettings(context);
		// PRO is turned on so the schedule tab can be used, and register 141 is changed before
		// connecting so the unit's first schedule is read with the new times.
		settings.setProVersion(true);
		settings.saveSettings();
		gate.set(141, 0xC580); // schedule 1 runs 22:00 to 2:00
		DeviceDetailsActivity details = connectToOneUnit();
		touch(details.findViewById(R.id.devicedetails_button_tab_schedule));
		Spinner groups = details.findViewById(R.id.fragment_acschedule_spinner_name);
		groups.setSelection(1);
		// Idling the main looper delivers the spinner's new selection before the schedule buttons
		// are clicked, so the clicks act on the second schedule.
		shadowOf(Looper.getMainLooper()).idle();
		details.findViewById(R.id.fragment_acschedule_button_off).performClick();
		// A start of 23:00 with day0 switched on collides with schedule 1, so this first save must
		// be refused.
		pickStartTime(details, 23, 0);
		touch(details.findViewById(R.id.fragment_acschedule_imageview_day0));
		details.findViewById(R.id.fragment_acschedule_button_save).performClick();
		assertTrue("Monday 23:00 is inside schedule 1", ShadowDialog.getLatestDialog() instanceof ScheduleErrorDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_scheduleerror_button_ok).performClick();

		// Touching day0 again switches it off and day5 is switched on, so the second save no
		// longer overlaps and reaches the gate.
		touch(details.findViewById(R.id.fragment_acschedule_imageview_day0));
		touch(details.findViewById(R.id.fragment_acschedule_imageview_day5));
		details.findViewById(R.id.fragment_acschedule_button_save).performClick();
		// schedule 2 of the unit at 1: registers 143 and 144; on (bit 7), Saturday (bit 5)
		waitFor("the schedule on the gate", () -> gate.get(144) == 0x00A0);
		// Register 142 must keep its loaded value, which shows that saving schedule 2 leaves the
		// other schedule's registers alone.
		assertEquals("schedule 1 stays", 0x159F, gate.get(142));
	}

	@Test
	public void unitChangedOnTheGateShowsOnTheOpenDetails() {
		DeviceDetailsActivity details = connectToOneUnit();
		View off = details.findViewById(R.id.fragment_accontrol_layout_off);
		// The unit starts switched on, so the off overlay is hidden before the gate changes.
		assertEquals(View.INVISIBLE, off.getVisibility());
		// Registers 5 and 7 change on the gate with nothing clicked, so only the app's own refresh
		// can update the screen; the 12 put in register 7 must come back as the text Unit error
		// 12.
		gate.set(5, 0);
		gate.set(7, 12);
		View error = details.findViewById(R.id.fragment_accontrol_layout_error);
		waitFor("the refreshed unit", () -> off.getVisibility() == View.VISIBLE && error.getVisibility() == View.VISIBLE);
		assertEquals("Unit error 12", ((TextView) details.findViewById(R.id.fragment_accontrol_layout_error_textview)).getText().toString());

		gate.set(5, 0x0040);
		// A second change to register 5 alone must be picked up too, while the details screen
		// stays open.
		waitFor("the panel lock alone", () -> details.getDevice().isPanelLock());
	}

	@Test
	public void scheduleTabIsCoveredWithoutProAndItsBuyOpensBilling() {
		DeviceDetailsActivity details = connectToOneUnit();
		touch(details.findViewById(R.id.devicedetails_button_tab_schedule));
		// Without PRO, the pro layout covers the schedule tab and its controls are disabled; the
		// buy button opens billing with the product SKU extra.
		assertEquals(View.VISIBLE, details.findViewById(R.id.fragment_acschedule_layout_pro).getVisibility());
		assertFalse(details.findViewById(R.id.fragment_acschedule_button_off).isEnabled());
		details.findViewById(R.id.fragment_acschedule_button_buypro).performClick();
		Intent billing = shadowOf(details).getNextStartedActivity();
		assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
		assertEquals("synergy_pro", billing.getStringExtra("product_sku"));

		// PRO is saved and connectToOneUnit runs again, which opens a new start screen, so the new
		// details screen sees the setting.
		UserSettings settings = new UserSettings(context);
		settings.setProVersion(true);
		settings.saveSettings();
		details = connectToOneUnit();
		touch(details.findViewById(R.id.devicedetails_button_tab_schedule));
		assertEquals(View.INVISIBLE, details.findViewById(R.id.fragment_acschedule_layout_pro).getVisibility());
		assertTrue(details.findViewById(R.id.fragment_acschedule_button_off).isEnabled());
	}

	@Test
	public void eachRequestCarriesTheScrambledPassword() {
		saveSettings("127.0.0.1", gate.getPort(), "", 0, "secret");
		connect(R.id.connectiontype_button_connection_in);
		// The expected bytes come from the app's own scramblePassword, so this checks that the
		// scrambled form is what reaches the gate, not how it is scrambled. getLastPassword holds
		// only the last request's password, so this also shows that the password was still sent at
		// the end of the connect.
		assertArrayEquals(ModbusConnection.scramblePassword("secret"), gate.getLastPassword());
	}

	@Test
	public void deviceAndScheduleFramesRoundTripThroughTheGate() {
		saveSettings("127.0.0.1", gate.getPort(), "", 0, "");
		// No activity is started in this test, so the static settings are assigned here directly.
		MainApplication.userSettings = new UserSettings(context);
		// Split replies are switched on before connecting, so every read and the write below run
		// with it.
		gate.splitReplies(true);
		ConnectionManager manager = new ConnectionManager("127.0.0.1", gate.getPort(), true);
		manager.connect();
		// Units are fetched by start register: 15 is the unit with unit error 5, and 1 is the unit
		// whose first schedule reads Mo-Fr 6:30-8:00.
		Device unit = manager.getDevice((short) 15);
		assertEquals(5, unit.getUnitError());
		DeviceSchedule schedule = manager.getDevice((short) 1).getSchedule(1);
		assertTrue(schedule.isEnabled());
		assertEquals("Mo-Fr 6:30-8:00", schedule.toString());

		unit.setMode(Device.MODE_COOLING);
		unit.setFanSpeed(Device.FAN_VERY_HIGH);
		unit.setSetTemperature((byte) 29);
		unit.setEnabled(false);
		unit.setSwingEnabled(true);
		unit.setPlasmaEnabled(false);
		unit.setPanelLock(true);
		DeviceSchedule evening = new DeviceSchedule(true, (byte) 18, (byte) 10, (byte) 0, (byte) 0, (byte) 23, (byte) 0x60);
		evening.setDuration((short) 350);
		unit.setSchedule(4, evening);
		// Both flags are true, so the unit's data and its schedules are sent in one call, which
		// must report success.
		assertTrue(manager.sendDevice(unit, true, true));

		Device read = manager.getDevice((short) 15);
		// Reading the same start address back must give a Device equal to the edited one,
		// including panel lock and the fourth schedule; register 19 is also checked directly as
		// the raw word for the flags.
		assertEquals(unit, read);
		assertTrue(read.isPanelLock());
		assertEquals(evening, read.getSchedule(4));
		assertEquals("off, swing and panel lock", 0x0048, gate.get(19));
		manager.disconnect();
	}

	@Test
	public void scanLeavesOutUnitsThatAreNoAirConditionerOrMisconfigured() {
		saveSettings("127.0.0.1", gate.getPort(), "", 0, "");
		MainApplication.userSettings = new UserSettings(context);
		// Registers 8 and 17 are changed so that only unit 0x11 remains in the scan's result.
		gate.set(8, 0x0012);
		gate.set(17, 7);
		ConnectionManager manager = new ConnectionManager("127.0.0.1", gate.getPort(), true);
		manager.connect();
		List<Device> devices = manager.getDevices();
		assertEquals(1, devices.size());
		assertEquals(0x11, devices.get(0).getNumber());
		manager.disconnect();
	}
}
