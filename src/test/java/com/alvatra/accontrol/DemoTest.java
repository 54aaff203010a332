/*
 * Drives the demo from the start screen's Demo button through the device grid into a unit's
 * details, help and schedule screens. It checks what each screen shows and what ends up in the
 * Device objects. Each test opens its screens through the helpers, which click the real buttons
 * and open the intent the app started. Assertions then read the same Device the details screen
 * edits, via getDevice. The expected values rest on the demo units' starting states, which the
 * tests note.
 */
package com.alvatra.accontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alvatra.accontrol.device.Device;
import com.alvatra.accontrol.device.DeviceSchedule;
import com.alvatra.accontrol.fragments.ScheduleErrorDialog;
import com.alvatra.accontrol.fragments.WaitSendingDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The demo jobs, from the Demo button on: the six demo units, their grid, details and help.
 */
public class DemoTest extends AppTestBase {

	private DeviceGridActivity openDemoGrid() {
		// Each call builds a fresh start screen, so every test begins at the Demo button.
		ConnectionTypeActivity start = startApp();
		start.findViewById(R.id.connectiontype_button_demo).performClick();
		return openStarted(start, DeviceGridActivity.class);
	}

	private DeviceDetailsActivity openDemoDetails(int index) {
		return controlDemoDetails(index).get();
	}

	/**
	 * index is a grid child, and it names the demo unit at that position only while the grid shows
	 * from its first unit, as it does right after opening.
	 */
	private ActivityController<DeviceDetailsActivity> controlDemoDetails(int index) {
		DeviceGridActivity grid = openDemoGrid();
		GridView gridView = grid.findViewById(R.id.devicegrid_gridview_list);
		gridView.getChildAt(index).findViewById(R.id.item_grid_device_button_select).performClick();
		return controlStarted(grid, DeviceDetailsActivity.class);
	}

	/**
	 * Draws the view once, at its laid-out size, into a throwaway bitmap. createBitmap throws when
	 * the view has no width or height yet, so this only works after layout. The dial and slider
	 * are drawn before they are touched, and the dial again after it is re-attached.
	 */
	private static void draw(View view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void showSchedule(DeviceDetailsActivity details) {
		// Switches tabs by a real down and up event on the tab button, which touch follows with an
		// idle of the main looper.
		touch(details.findViewById(R.id.devicedetails_button_tab_schedule));
	}

	private static String dialogText(int textViewId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails when the latest dialog is not showing, so a dialog that was already closed cannot
		// pass.
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(textViewId)).getText().toString();
	}

	@Test
	public void demoOpensGridOfAllSixUnits() {
		DeviceGridActivity grid = openDemoGrid();
		// The grid must carry the demo flag. With it the free limit of two does not apply, so all
		// six units show.
		assertTrue(grid.getIntent().getBooleanExtra("demo", false));
		GridView gridView = grid.findViewById(R.id.devicegrid_gridview_list);
		assertEquals(6, gridView.getAdapter().getCount());
		assertEquals(View.GONE, grid.findViewById(R.id.devicegrid_textview_no_devices).getVisibility());
	}

	@Test
	public void gridShowsEachUnitAndOpensItsDetails() {
		DeviceGridActivity grid = openDemoGrid();
		GridView gridView = grid.findViewById(R.id.devicegrid_gridview_list);
		// demo unit 3: number 0xB8, off, fan mode, fan auto, set 23, actual 23; unit 0 is on
		View off = gridView.getChildAt(3);
		// Unit 3 has no user name, so this is the default name for its number.
		assertEquals("Unit B8", ((TextView) off.findViewById(R.id.item_grid_device_textview_name)).getText().toString());
		assertEquals("23°C", ((TextView) off.findViewById(R.id.item_grid_device_textview_tempset)).getText().toString());
		assertEquals(Device.MODE_FAN, ((ImageView) off.findViewById(R.id.item_grid_device_imageview_mode)).getDrawable().getLevel());
		assertEquals(View.VISIBLE, off.findViewById(R.id.item_grid_device_layout_offschedule).getVisibility());
		View on = gridView.getChildAt(0);
		assertEquals("19°C", ((TextView) on.findViewById(R.id.item_grid_device_textview_tempset)).getText().toString());
		assertEquals("21°C", ((TextView) on.findViewById(R.id.item_grid_device_textview_tempcurrent)).getText().toString());
		assertEquals(Device.FAN_LOW, ((ImageView) on.findViewById(R.id.item_grid_device_imageview_fanspeed)).getDrawable().getLevel());
		assertEquals(View.INVISIBLE, on.findViewById(R.id.item_grid_device_layout_offschedule).getVisibility());

		// The click's intent is only inspected, not opened. Its extras are read by string keys, so
		// the details screen's key constants must keep the values "device_number" and "demo".
		off.findViewById(R.id.item_grid_device_button_select).performClick();
		Intent details = shadowOf(grid).getNextStartedActivity();
		assertEquals(DeviceDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals((byte) 0xB8, details.getByteExtra("device_number", (byte) 0));
		assertTrue(details.getBooleanExtra("demo", false));

		grid.findViewById(R.id.devicegrid_button_back).performClick();
		assertTrue(grid.isFinishing());
	}

	@Test
	public void controlChangeIsSentAndNameSaved() {
		DeviceDetailsActivity details = openDemoDetails(0);
		Device device = details.getDevice();
		// getRootView gives the whole window, so every control of the control tab is found from
		// one root.
		View control = details.findViewById(R.id.devicedetails_button_tab_control).getRootView();
		assertTrue(details.findViewById(R.id.devicedetails_button_tab_control).isPressed());
		assertEquals(View.INVISIBLE, control.findViewById(R.id.fragment_accontrol_layout_error).getVisibility());

		// the dial: straight above its pivot is 24 degrees
		View dial = control.findViewById(R.id.fragment_accontrol_imageview_tempchange);
		draw(dial);
		// A touch at a fifth of the height, straight above the dial's centre, sets 24 degrees.
		touch(dial, dial.getWidth() / 2f, dial.getHeight() * 0.2f);
		assertEquals(24, device.getSetTemperature());
		// taken out of its window and put back, it still draws
		ViewGroup dialParent = (ViewGroup) dial.getParent();
		int dialIndex = dialParent.indexOfChild(dial);
		dialParent.removeView(dial);
		dialParent.addView(dial, dialIndex);
		draw(dial);

		// The mode buttons act as one choice: the touched one becomes pressed and the one pressed
		// before is released.
		touch(control.findViewById(R.id.fragment_accontrol_button_mode_3));
		assertEquals(Device.MODE_HEAT, device.getMode());
		assertTrue(control.findViewById(R.id.fragment_accontrol_button_mode_3).isPressed());
		assertFalse(control.findViewById(R.id.fragment_accontrol_button_mode_1).isPressed());

		touch(control.findViewById(R.id.fragment_accontrol_imageview_plasma));
		assertTrue(device.isPlasmaEnabled());
		assertTrue(control.findViewById(R.id.fragment_accontrol_imageview_plasma).isPressed());
		touch(control.findViewById(R.id.fragment_accontrol_imageview_swing));
		assertFalse(device.isSwingEnabled());

		EditText name = control.findViewById(R.id.fragment_accontrol_edittext_name);
		name.setText("Living room");
		// A fresh UserSettings reads the file. This shows the name was written there on the text
		// change itself, with no save button.
		assertEquals("Living room", new UserSettings(details).getDeviceName(device.getNumber()));

		// The toast names the unit by its new name, and a change time of 0 is taken to mean no
		// change is waiting to be sent. waitFor runs the looper in step with real time while the
		// manager's thread sends.
		waitFor("the sent toast", () -> "Living room: settings sent".equals(ShadowToast.getTextOfLatestToast())
				&& device.getChangeTime() == 0);
	}

	@Test
	public void fanSpeedStepsThroughAllSpeedsAndBack() {
		DeviceDetailsActivity details = openDemoDetails(0);
		Device device = details.getDevice();
		ImageView fanSpeed = details.findViewById(R.id.fragment_accontrol_imageview_fanspeed);
		ImageView bar = details.findViewById(R.id.fragment_accontrol_imageview_fanspeed_bar);
		// Unit 0 starts at FAN_LOW, so six clicks step through every speed and end where they
		// began. The bar's drawable level follows each step.
		byte[] expected = {Device.FAN_MIDDLE, Device.FAN_HIGH, Device.FAN_VERY_HIGH, Device.FAN_AUTO, Device.FAN_VERY_LOW, Device.FAN_LOW};
		for (byte speed : expected) {
			fanSpeed.performClick();
			assertEquals(speed, device.getFanSpeed());
			assertEquals(speed, bar.getDrawable().getLevel());
		}
	}

	@Test
	public void offOverlayTurnsTheUnitOnAndPowerTurnsItOff() {
		// Unit 3 is off, so its details open with the off overlay showing and the power control
		// released.
		DeviceDetailsActivity details = openDemoDetails(3);
		Device device = details.getDevice();
		View overlay = details.findViewById(R.id.fragment_accontrol_layout_off);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertFalse(details.findViewById(R.id.fragment_accontrol_imageview_power).isPressed());

		// Touching the overlay turns the unit on and hides it; power then turns it off and brings
		// the overlay back.
		touch(overlay);
		assertTrue(device.isEnabled());
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertTrue(details.findViewById(R.id.fragment_accontrol_imageview_power).isPressed());

		touch(details.findViewById(R.id.fragment_accontrol_imageview_power));
		assertFalse(device.isEnabled());
		assertEquals(View.VISIBLE, overlay.getVisibility());
	}

	@Test
	public void backWithUnsentChangeSendsItBehindTheWaitDialog() {
		DeviceDetailsActivity details = openDemoDetails(0);
		Device device = details.getDevice();
		// Changing the mode leaves a change waiting to be sent, and that pending change is what
		// makes back wait.
		touch(details.findViewById(R.id.fragment_accontrol_button_mode_4));
		details.findViewById(R.id.fragment_accontrol_button_back).performClick();

		// Back does not close the screen at once. It shows the wait dialog while the change is
		// sent.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof WaitSendingDialog && wait.isShowing());
		assertFalse(details.isFinishing());
		waitFor("the forced send", () -> device.getChangeTime() == 0);
		// Five seconds of looper time let the screen finish once the send is done.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(details.isFinishing());
	}

	@Test
	public void scheduleIsEditedAndSaved() {
		DeviceDetailsActivity details = openDemoDetails(0);
		Device device = details.getDevice();
		showSchedule(details);
		// The pro notice stays hidden in demo mode, so the schedule can be edited.
		assertEquals(View.INVISIBLE, details.findViewById(R.id.fragment_acschedule_layout_pro).getVisibility());

		Spinner groups = details.findViewById(R.id.fragment_acschedule_spinner_name);
		// Spinner positions start at 0, so position 2 is the schedule named and numbered 3, which
		// getSchedule(3) below reads.
		groups.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		TextView name = details.findViewById(R.id.fragment_acschedule_textview_name);
		assertEquals("Schedule 3", name.getText().toString());

		// Schedule 3 starts off. Touching its cover enables it for editing and hides the cover.
		View offCover = details.findViewById(R.id.fragment_acschedule_layout_offschedule);
		assertEquals(View.VISIBLE, offCover.getVisibility());
		touch(offCover);
		assertEquals(View.INVISIBLE, offCover.getVisibility());

		pickStartTime(details, 8, 20);
		assertEquals("08:20", ((Button) details.findViewById(R.id.fragment_acschedule_button_from)).getText().toString());

		// Only the hour is changed here, and the end then reads 09:40.
		details.findViewById(R.id.fragment_acschedule_button_to).performClick();
		TimePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_timeselect_picker);
		picker.setHour(9);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_timeselect_button_ok).performClick();
		assertEquals("09:40", ((Button) details.findViewById(R.id.fragment_acschedule_button_to)).getText().toString());

		View slider = details.findViewById(R.id.fragment_acschedule_imageview_tempset);
		draw(slider);
		// The slider's last pixel sets the top of its range, 30 degrees.
		touch(slider, slider.getWidth() - 1, slider.getHeight() / 2f);

		ImageView tuesday = details.findViewById(R.id.fragment_acschedule_imageview_day1);
		// Tuesday is added to the days the schedule already had, hence DAY_TUESDAY or'ed with them
		// below.
		touch(tuesday);
		assertTrue(tuesday.isPressed());

		// Save stores every edit at once and confirms with a toast naming the schedule.
		details.findViewById(R.id.fragment_acschedule_button_save).performClick();
		assertEquals("Schedule 3 saved", ShadowToast.getTextOfLatestToast());
		DeviceSchedule saved = device.getSchedule(3);
		assertTrue(saved.isEnabled());
		assertEquals(8, saved.getStartHour());
		assertEquals(20, saved.getStartMinute());
		assertEquals(9, saved.getEndHour());
		assertEquals(40, saved.getEndMinute());
		assertEquals(30, saved.getTempSet());
		assertEquals(DeviceSchedule.DAY_TUESDAY | 0x55, saved.getDays());

		// the span between the margins: 12 degrees over 80% of the width
		touch(slider, slider.getWidth() * 0.55f, slider.getHeight() / 2f);
		// Taking the margins as 10% on each side, 55% of the width is 0.45/0.80 of the span. That
		// is 6.75 of the 12 degrees above 18, and the expected 24 shows the fraction is dropped.
		details.findViewById(R.id.fragment_acschedule_button_save).performClick();
		assertEquals(24, device.getSchedule(3).getTempSet());

		details.findViewById(R.id.fragment_acschedule_button_off).performClick();
		assertFalse("turning off is saved at once", device.getSchedule(3).isEnabled());
	}

	@Test
	public void scheduleWithoutDayOrOverlappingAnotherIsRefused() {
		DeviceDetailsActivity details = openDemoDetails(0);
		Device device = details.getDevice();
		showSchedule(details);
		// Off followed by save leaves schedule 1 enabled, so save switches the shown schedule on
		// as it stores it.
		details.findViewById(R.id.fragment_acschedule_button_off).performClick();
		details.findViewById(R.id.fragment_acschedule_button_save).performClick();
		assertTrue(device.getSchedule(1).isEnabled());

		Spinner groups = details.findViewById(R.id.fragment_acschedule_spinner_name);
		groups.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Switched on and saved, schedule 2 would share days and hours with schedule 1. The save
		// is refused with the error dialog, and the schedule stays off.
		details.findViewById(R.id.fragment_acschedule_button_off).performClick();
		details.findViewById(R.id.fragment_acschedule_button_save).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ScheduleErrorDialog);
		assertEquals("This schedule overlaps schedule 1:Mo,We,Fr,Su 10:30-12:40.",
				dialogText(R.id.dialog_scheduleerror_textview_description));
		assertFalse(device.getSchedule(2).isEnabled());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_scheduleerror_button_ok).performClick();

		// on other days it doesn't overlap; with no day at all it is refused
		for (int day : new int[] {R.id.fragment_acschedule_imageview_day0, R.id.fragment_acschedule_imageview_day2,
				R.id.fragment_acschedule_imageview_day4, R.id.fragment_acschedule_imageview_day6}) {
			touch(details.findViewById(day));
		}
		details.findViewById(R.id.fragment_acschedule_button_save).performClick();
		assertEquals("Choose at least one day.", dialogText(R.id.dialog_scheduleerror_textview_description));
		assertFalse(device.getSchedule(2).isEnabled());

		// Saturday alone meets nothing in schedule 1, so the save goes through with just that day.
		touch(details.findViewById(R.id.fragment_acschedule_imageview_day5));
		details.findViewById(R.id.fragment_acschedule_button_save).performClick();
		assertTrue(device.getSchedule(2).isEnabled());
		assertEquals(DeviceSchedule.DAY_SATURDAY, device.getSchedule(2).getDays());
	}

	@Test
	public void endTimeMovesInTenMinuteStepsAfterTheStart() {
		DeviceDetailsActivity details = openDemoDetails(0);
		showSchedule(details);
		// group 1 runs 10:30-12:40
		details.findViewById(R.id.fragment_acschedule_button_to).performClick();
		TimePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_timeselect_picker);
		// The end minute moves in ten-minute steps in the direction of the change: 41 coming from
		// 40 goes up to 50, and 49 coming from 50 goes back to 40.
		picker.setMinute(41);
		assertEquals(50, (int) picker.getMinute());
		picker.setMinute(49);
		assertEquals(40, (int) picker.getMinute());
		picker.setMinute(31);
		// Hour 9 is before the 10:30 start, so the picker is pulled up to 10:40, the start plus
		// ten minutes.
		picker.setHour(9);
		assertEquals("not before the start hour", 10, (int) picker.getHour());
		assertEquals("at least ten minutes after the start", 40, (int) picker.getMinute());
		// Cancel leaves the end time as it was.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_timeselect_button_cancel).performClick();

		// from a start minute of 50 on, the earliest end is in the next hour
		pickStartTime(details, 12, 55);
		// Moving the start to 12:55 pushes the end to 13:05, again the start plus ten minutes.
		assertEquals("13:05", ((Button) details.findViewById(R.id.fragment_acschedule_button_to)).getText().toString());
		details.findViewById(R.id.fragment_acschedule_button_to).performClick();
		picker = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_timeselect_picker);
		// The end hour can no longer go back to 12.
		picker.setHour(12);
		assertEquals(13, (int) picker.getHour());
	}

	@Test
	public void turningThePhoneKeepsTheOpenTabWithItsControls() {
		ActivityController<DeviceDetailsActivity> controller = controlDemoDetails(0);
		DeviceDetailsActivity details = controller.get();
		showSchedule(details);

		Configuration now = details.getResources().getConfiguration();
		// Swaps the orientation and the width and height in dp, as turning the device would.
		Configuration turned = new Configuration(now);
		turned.orientation = now.orientation == Configuration.ORIENTATION_LANDSCAPE
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		turned.screenWidthDp = now.screenHeightDp;
		turned.screenHeightDp = now.screenWidthDp;
		controller.configurationChange(turned);
		shadowOf(Looper.getMainLooper()).idle();

		// The same instance after the change means the activity handles the configuration change
		// itself instead of being recreated.
		assertTrue("handled, not recreated", details == controller.get());
		assertTrue(details.findViewById(R.id.devicedetails_button_tab_schedule).isPressed());
		View save = details.findViewById(R.id.fragment_acschedule_button_save);
		assertTrue(save != null && save.isShown());
	}

	@Test
	public void restoredAfterTheAppWasGoneItGoesBackToTheStart() {
		ActivityController<DeviceDetailsActivity> controller = controlDemoDetails(0);
		showSchedule(controller.get());
		Intent intent = controller.get().getIntent();
		Bundle saved = new Bundle();
		// Saving state, destroying the activity, then stopping and clearing the managers makes the
		// app's process appear gone: the saved state survives, but the managers do not.
		controller.saveInstanceState(saved).pause().stop().destroy();
		stopManagers();

		DeviceDetailsActivity restored = Robolectric.buildActivity(DeviceDetailsActivity.class, intent).setup(saved).get();
		// Restored without its managers, the details screen sends the user back to the start
		// screen.
		assertEquals(ConnectionTypeActivity.class.getName(),
				shadowOf(restored).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deviceHelpShowsItsTextAndBackClosesIt() {
		DeviceDetailsActivity details = openDemoDetails(0);
		details.findViewById(R.id.fragment_accontrol_button_help).performClick();
		HelpActivity help = openStarted(details, HelpActivity.class);
		String text = ((TextView) help.findViewById(R.id.help_textview_content)).getText().toString();
		// Only the start of the help text and one word inside it are checked, so the rest of the
		// wording can change.
		assertTrue(text, text.startsWith("Unit") && text.contains("Schedule"));
		help.findViewById(R.id.help_button_back).performClick();
		assertTrue(help.isFinishing());
	}
}
