/*
 * Shows a 24-hour TimePicker preset to the given time and, when given a start time, rewrites each
 * change the user makes so the pick stays past that start. The inner listener compares the
 * picker's new value with curHour and curMinute, the last time it accepted, corrects them and
 * writes them back to the picker. getHour and getMinute read the final choice.
 */
package com.alvatra.accontrol.fragments;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.TimePicker;

import com.alvatra.accontrol.R;
import com.alvatra.accontrol.device.DeviceSchedule;

/**
 * Dialog with a 24-hour time picker. With a start time, minute changes move in 10-minute steps,
 * the hour is kept at or after startHour, and on startHour the minute is at least startMinute +
 * 10; a start minute of 50 or more moves that limit into the next hour.
 */
public class ScheduleTimeSelectDialog extends Dialog {
	private int curHour = 0;
	private int curMinute = 0;
	/**
	 * A startHour and startMinute of -1, which the three-argument constructor passes, turn the
	 * whole listener off, so the picker moves freely.
	 */
	private int startHour = 0;
	private int startMinute = 0;
	private TimePicker timePicker = null;
	private TimeListener timeListener = new TimeListener();
	    
    private class TimeListener implements TimePicker.OnTimeChangedListener {

    	/**
    	 * Set after the listener writes to the picker itself, so that the callback this write
    	 * causes is skipped rather than stepped a second time.
    	 */
    	private boolean update = false;
    	
    	@Override
    	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    		Log.v("synlg-acc", "TimeSelectDialog:TimeListener:onTimeChanged() Time changed to " + String.format("%02d:%02d", hourOfDay, minute));
    		if (startHour != -1 && startMinute != -1) {
    			if (update) {
    				update = false;
    			}
    			else {
    				// A drop of at most one step counts as a step down, and so does a rise of more
    				// than one step, such as a wrap from 0 to 59. With curMinute 0 and a step of
    				// 10, a picker showing 59 gives 50. An unchanged minute matches neither branch
    				// and is kept.
    				if ((minute < curMinute) && ((curMinute - minute) <= DeviceSchedule.STEP_MINUTE) ||
    					(minute > curMinute) && ((minute - curMinute) > DeviceSchedule.STEP_MINUTE)) {
    					curMinute -= DeviceSchedule.STEP_MINUTE;
    					if (curMinute < 0) curMinute += 60;
    					update = true;
    				}
    				else if ((minute > curMinute) && ((minute - curMinute) <= DeviceSchedule.STEP_MINUTE) ||
    					(minute < curMinute) && ((curMinute - minute) > DeviceSchedule.STEP_MINUTE)) {
    					curMinute += DeviceSchedule.STEP_MINUTE;
    					if (curMinute > 59) curMinute -= 60;
    					update = true;
    				}
    				curHour = hourOfDay;
    				if (curHour < startHour) {
    					curHour = startHour;
    					update = true;
    				}
    				// The minute limit applies only when the hour equals startHour; later hours
    				// accept any minute.
    				if (curHour == startHour) {
    					// Example: startMinute 55 gives 65, which is 5 in the next hour.
    					int timeLimit = startMinute + DeviceSchedule.STEP_MINUTE;
    					if (timeLimit > 59) {
    						timeLimit -= 60;
    						curHour = (curHour + 1) % 24;
    						update = true;
    					}
    					if (curMinute < timeLimit) {
    						curMinute = timeLimit;
    						update = true;
    					}
    				}
    				// Writing back makes the picker show the stepped minute rather than the value
    				// the user spun to.
    				if (update) {
    					timePicker.setCurrentHour(curHour);
    					timePicker.setCurrentMinute(curMinute);
        	    		Log.v("synlg-acc", "TimeSelectDialog:TimeListener:onTimeChanged() Time altered to " + String.format("%02d:%02d", curHour, curMinute));
    				}
    			}
    		}
    	}
    }

    public ScheduleTimeSelectDialog(Context context, int hourOfDay, int minute) {
		this(context, hourOfDay, minute, -1, -1);
    }
    
    public ScheduleTimeSelectDialog(Context context, int hourOfDay, int minute, int startHour, int startMinute) {
        super(context);

        this.setTitle(R.string.dialog_timeselect_title);
    	this.setContentView(R.layout.dialog_timeselect);

    	curHour = hourOfDay;
    	curMinute = minute;
    	this.startHour = startHour;
    	this.startMinute = startMinute;
    	
    	timePicker = (TimePicker) findViewById(R.id.dialog_timeselect_picker);
    	timePicker.setIs24HourView(true);
    	timePicker.setCurrentHour(hourOfDay);
    	timePicker.setCurrentMinute(minute);
    	timePicker.setOnTimeChangedListener(timeListener);
    }
    
    /**
     * clearFocus makes a value still being typed into the picker take effect before it is read.
     */
    public int getHour() {
    	timePicker.clearFocus();
    	return timePicker.getCurrentHour();
    }

    public int getMinute() {
    	timePicker.clearFocus();
    	return timePicker.getCurrentMinute();
    }
    
}
