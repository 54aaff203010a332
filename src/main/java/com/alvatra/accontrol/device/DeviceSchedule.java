/*
 * Holds one timed entry: an enable flag, start and end clock times, a tempSet value and a day mask
 * with one bit per weekday from Monday at 0x01 to Sunday at 0x40. getDuration, setDuration and
 * overlaps place the times on one fixed Calendar date and treat an end before its start as falling
 * on the next day, so an entry may cross midnight. setDuration derives the end from the current
 * start, so the start must be set first. toString joins a day label built from application string
 * resources with the times.
 */
package com.alvatra.accontrol.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.alvatra.accontrol.MainApplication;
import com.alvatra.accontrol.R;

import java.util.Calendar;

public class DeviceSchedule {
	/**
	 * Each day flag is a single bit of the days mask, Monday lowest; flags can be combined with |
	 * and passed to enableDay, disableDay or isDayEnabled.
	 */
	public static final byte DAY_NONE = (byte) 0x00;
	public static final byte DAY_MONDAY = (byte) 0x01;
	public static final byte DAY_TUESDAY = (byte) 0x02;
	public static final byte DAY_WEDNESDAY = (byte) 0x04;
	public static final byte DAY_THURSDAY = (byte) 0x08;
	public static final byte DAY_FRIDAY = (byte) 0x10;
	public static final byte DAY_SATURDAY = (byte) 0x20;
	public static final byte DAY_SUNDAY = (byte) 0x40;

	/**
	 * getDuration only logs when its result exceeds DURATION_MAX and still returns the value.
	 */
	public static final int DURATION_MAX = 2550;
	public static final int STEP_MINUTE = 10;

	private boolean enabled;
	/**
	 * Hours are 24-hour clock values stored in bytes; setDuration reads HOUR_OF_DAY, so it writes
	 * 0 to 23.
	 */
	private byte startHour;
	private byte startMinute;
	private byte endHour;
	private byte endMinute;
	private byte tempSet;
	private byte days = 0;

	/**
	 * Defaults to a disabled 10:30 to 12:40 entry with tempSet 21 and days 0x55, which is Monday,
	 * Wednesday, Friday and Sunday (0x01+0x04+0x10+0x40).
	 */
	public DeviceSchedule() {
		super();
		this.enabled = false;
		this.startHour = 10;
		this.startMinute = 30;
		this.endHour = 12;
		this.endMinute = 40;
		this.tempSet = 21;
		this.days = 0x55;
	}

	public DeviceSchedule(DeviceSchedule oldSchedule) {
		this.enabled = oldSchedule.enabled;
		this.startHour = oldSchedule.startHour;
		this.startMinute = oldSchedule.startMinute;
		this.endHour = oldSchedule.endHour;
		this.endMinute = oldSchedule.endMinute;
		this.tempSet = oldSchedule.tempSet;
		this.days = oldSchedule.days;
	}

	public DeviceSchedule(boolean enabled, byte startHour, byte startMinute, byte endHour, byte endMinute, byte tempSet,
			byte days) {
		this.enabled = enabled;
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
		this.tempSet = tempSet;
		this.days = days;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public byte getStartHour() {
		return startHour;
	}

	public void setStartHour(byte startHour) {
		this.startHour = startHour;
	}

	public byte getStartMinute() {
		return startMinute;
	}

	public void setStartMinute(byte startMinute) {
		this.startMinute = startMinute;
	}

	public byte getEndHour() {
		return endHour;
	}

	public void setEndHour(byte endHour) {
		this.endHour = endHour;
	}

	public byte getEndMinute() {
		return endMinute;
	}

	public void setEndMinute(byte endMinute) {
		this.endMinute = endMinute;
	}

	/**
	 * Adds minutes to the start on a Calendar and keeps only the clock time, so the end wraps past
	 * midnight: a start of 23:50 with 30 minutes gives 0:20.
	 */
	public void setDuration(short minutes) {
		Calendar time = Calendar.getInstance();
		time.set(2000, 1, 1, startHour, startMinute, 0);
		time.add(Calendar.MINUTE, minutes);
		this.endHour = (byte) time.get(Calendar.HOUR_OF_DAY);
		this.endMinute = (byte) time.get(Calendar.MINUTE);
	}

	public short getDuration() {
		Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
		start.set(2000, 1, 1, startHour, startMinute, 0);
		end.set(2000, 1, 1, endHour, endMinute, 0);
		if (end.before(start)) {
			end.add(Calendar.DATE, 1); // zakimčenie sa nachádza v ďalšom dni
		}

		long startTime = start.getTimeInMillis();
		long endTime = end.getTimeInMillis();
		// Minute difference plus one: the default 10:30 to 12:40 gives 130 + 1 = 131, and an end
		// equal to the start gives 1.
		long duration = (endTime - startTime) / 1000 / 60 + 1;

		if (duration > DURATION_MAX) {
			Log.e("DeviceSchedule", "duration too long:" + duration + " should be max " + DURATION_MAX);
		}

		return (short) duration;
	}

	public byte getTempSet() {
		return tempSet;
	}

	public void setTempSet(byte tempSet) {
		this.tempSet = tempSet;
	}

	/**
	 * True only if every bit in day is set, so several flags are all tested together and DAY_NONE
	 * always returns true.
	 */
	public boolean isDayEnabled(byte day) {
		return (this.days & day) == day;
	}

	public void enableDay(byte day) {
		this.days |= day;
	}

	/**
	 * 255 - day is a mask without those bits; for days 0x55, disabling Monday gives 0x55 & 0xFE =
	 * 0x54.
	 */
	public void disableDay(byte day) {
		this.days &= 255 - day;
	}

	public byte getDays() {
		return days;
	}

	/**
	 * Reports a conflict only when both schedules are enabled, their time ranges are not apart,
	 * and they share at least one day bit; a null argument gives false.
	 */
	@SuppressWarnings("static-access")
	public boolean overlaps(DeviceSchedule otherSchedule) {

			if (otherSchedule == null)
				return false;

			if (!this.isEnabled() || !otherSchedule.isEnabled())
				return false;

			Calendar thisStart = Calendar.getInstance();
			Calendar thisEnd = Calendar.getInstance();
			Calendar othStart = Calendar.getInstance();
			Calendar othEnd = Calendar.getInstance();

			thisStart.set(2000, 1, 1, this.startHour, this.startMinute, 0);
			thisEnd.set(2000, 1, 1, this.endHour, this.endMinute, 0);
			othStart.set(2000, 1, 1, otherSchedule.startHour, otherSchedule.startMinute, 0);
			othEnd.set(2000, 1, 1, otherSchedule.endHour, otherSchedule.endMinute, 0);
			// an end before the start is on the next day, as in getDuration
			if (thisEnd.before(thisStart))
				thisEnd.add(Calendar.DATE, 1);
			if (othEnd.before(othStart))
				othEnd.add(Calendar.DATE, 1);

			// A rejection needs both ends of the other range before this start, or both after this
			// end; any other arrangement counts as overlapping in time.
			if (othStart.before(thisStart) && othEnd.before(thisStart))
				return false;
			else if (othStart.after(thisEnd) && othEnd.after(thisEnd))
				return false;
				
		// check if schedules work on same days of week
		return ((otherSchedule.days & this.days) != 0);
	}

	@Override
	public boolean equals(Object o) {
		// Compares all seven fields; anything that is not a DeviceSchedule, null included, is
		// unequal.
		if (o instanceof DeviceSchedule) {
			DeviceSchedule s = (DeviceSchedule) o;

			return this.enabled == s.isEnabled() && this.startHour == s.getStartHour()
					&& this.startMinute == s.getStartMinute() && this.endHour == s.getEndHour()
					&& this.endMinute == s.getEndMinute() && this.tempSet == s.getTempSet() && this.days == s.getDays();
		}

		return false;
	}
	
	@Override
	public DeviceSchedule clone() {
		return new DeviceSchedule(this);
	}

	@Override
	public String toString() {
		return (daysToString() + " " + hoursToString());
	}

	@SuppressLint("DefaultLocale")
    private String hoursToString() {
		// Hours print without padding and minutes with two digits, so the default gives
		// 10:30-12:40.
		return String.format("%d:%02d-%d:%02d", this.startHour, this.startMinute, this.endHour, this.endMinute);
	}

	private String daysToString() {
		String days;
		Context c = MainApplication.getAppContext();

		// Whole masks get one label: 127 sets all seven day bits, 31 Monday to Friday, 96 Saturday
		// and Sunday; any other mask lists each set day.
		switch (this.days) {
		case 127: // všetky dni
			days = c.getString(R.string.dialog_schedule_whole_week);
			break;
		case 31: // pracovné dni
			days = c.getString(R.string.dialog_schedule_weekdays);
			break;
		case 96: // víkend
			days = c.getString(R.string.dialog_schedule_weekend);
			break;
		default:
			// Pondelok, Utorok
			days = (((this.days & DAY_MONDAY) != 0) ? ("," + c.getString(R.string.day_short_mon)) : "")
					+ (((this.days & DAY_TUESDAY) != 0) ? ("," + c.getString(R.string.day_short_tue)) : "")
					+ (((this.days & DAY_WEDNESDAY) != 0) ? ("," + c.getString(R.string.day_short_wed)) : "")
					+ (((this.days & DAY_THURSDAY) != 0) ? ("," + c.getString(R.string.day_short_thu)) : "")
					+ (((this.days & DAY_FRIDAY) != 0) ? ("," + c.getString(R.string.day_short_fri)) : "")
					+ (((this.days & DAY_SATURDAY) != 0) ? ("," + c.getString(R.string.day_short_sat)) : "")
					+ (((this.days & DAY_SUNDAY) != 0) ? ("," + c.getString(R.string.day_short_sun)) : "");
			// With no day bits set nothing was appended, and the guard returns the empty string
			// where substring(1) would throw.
			if (!days.isEmpty()) {
				days = days.substring(1); // remove first ,
			}
		}

		return days;
	}
}
