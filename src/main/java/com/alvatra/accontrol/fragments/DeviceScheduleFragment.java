/*
 * Lets the user view and edit one of the device's numbered schedule groups through a working copy
 * of that group's schedule. onResume wires every control in setupControls, then loads group 1 with
 * showScheduleGroup, which clones the device's schedule into deviceSchedule. Day toggles, the
 * temperature control, the enable switch and the two time dialogs change only that copy, and each
 * change calls updateControls to redraw from it. saveSchedule checks the copy and then stores a
 * new schedule on the device. The fields device, deviceSchedule, scheduleGroup and the two dialog
 * references are shared by all handlers, and dismissDialogs closes any open dialog before another
 * opens and on detach.
 */
package com.alvatra.accontrol.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvatra.accontrol.DeviceDetailsActivity;
import com.alvatra.accontrol.MainApplication;
import com.alvatra.accontrol.R;
import com.alvatra.accontrol.billing.BillingActivity;
import com.alvatra.accontrol.device.Device;
import com.alvatra.accontrol.device.DeviceSchedule;
import com.alvatra.accontrol.views.TempHorizControlView;

public class DeviceScheduleFragment extends Fragment
{
	/**
	 * Read from the hosting DeviceDetailsActivity in setupControls and refreshDevice; while null,
	 * most methods return without doing anything.
	 */
	private Device device = null;
	private View view = null;
	private Activity activity = null;
	/**
	 * The 1-based group number on screen. It picks the schedule slot to load and save, and the
	 * name entry at index scheduleGroup-1.
	 */
	private int scheduleGroup = 1;
	/**
	 * Working copy of the shown group's schedule; edits stay here until saveSchedule hands a new
	 * schedule to the device.
	 */
	private DeviceSchedule deviceSchedule = null;
	
	/**
	 * At most one of each dialog is kept, so dismissDialogs can close it and clear the field.
	 */
	private ScheduleErrorDialog dialogScheduleError = null;
	private ScheduleTimeSelectDialog dialogTimeSelect = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v("synlg-acc", "DeviceScheduleFragment:onCreateView()");
		
		// Kept so later methods can look up child views; onDetach clears it, after which
		// setupControls and updateControls return early.
		view = inflater.inflate(R.layout.fragment_acschedule, container, false);
		return view;
	}
	
	@Override    
	public void onResume() 
	{
		Log.v("synlg-acc", "DeviceScheduleFragment:onResume()");
		super.onResume();
		// setupControls must run first because it sets device, and showScheduleGroup does nothing
		// while device is null; each resume therefore reloads group 1 and drops unsaved edits.
		setupControls();
		showScheduleGroup(1);
	}	

	@Override
	public void onDetach() 
	{
		Log.v("synlg-acc", "DeviceScheduleFragment:onDetach()");
		super.onDetach();
		// Closes open dialogs when the fragment leaves its activity, and clears view so later
		// redraw calls return at once.
		dismissDialogs();
		view = null;
	}
	
	private void setupControls()
	{
		// With no view or no device the method returns before attaching any listener, so the
		// controls stay inert.
		if (view == null)
		{
			return;
			
		}
		activity = getActivity();
		if (activity instanceof DeviceDetailsActivity)
		{
			device =  ((DeviceDetailsActivity)activity).getDevice();
		}
		
		if (device == null)
		{
			return;	
		}
		
		Button buttonBack = (Button) view.findViewById(R.id.fragment_acschedule_button_back);
		Button buttonOff = (Button) view.findViewById(R.id.fragment_acschedule_button_off);
		Spinner spinnerTimerName = (Spinner) view.findViewById(R.id.fragment_acschedule_spinner_name);
		
		buttonBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (activity instanceof DeviceDetailsActivity)
				{
					((DeviceDetailsActivity)activity).goBack();	
				}
			}
		});
		
		buttonOff.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchEnabled();
			}
		});
		
		spinnerTimerName.setOnItemSelectedListener(new OnItemSelectedListener()
		{

		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		    {
		    	// Spinner positions start at 0 and groups at 1, so position 0 loads group 1 and
		    	// position 3 loads group 4.
		    	showScheduleGroup(pos+1);
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0)
		    {
		        updateControls();
		    }

		});			
		
		Button buttonFrom = (Button) view.findViewById(R.id.fragment_acschedule_button_from);
		Button buttonTo = (Button) view.findViewById(R.id.fragment_acschedule_button_to);
		
		buttonFrom.setOnClickListener(new OnClickListener() 
		{
			@Override 
			public void onClick(View v) 
			{
				selectFrom();
			}
		});
	
		buttonTo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectTo();
			}
		});

		
		final TempHorizControlView tempHorizControlView = (TempHorizControlView) view.findViewById(R.id.fragment_acschedule_imageview_tempset);
		tempHorizControlView.setOnSetTemperatureChangeListener(new TempHorizControlView.OnSetTemperatureChangeListener()
		{		
			@Override
			public void onSetTemperatureChanged(byte newSetTemp)
			{
				// A temperature change made before any group has loaded is dropped.
				if (deviceSchedule != null)
				{
					deviceSchedule.setTempSet(newSetTemp);
					Log.v("synlg-acc", "DeviceScheduleFragment:onSetTemperatureChanged() setTemperature="+newSetTemp);
				}
			}	
		});
	

		ImageView buttonDay0 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day0);
		ImageView buttonDay1 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day1);
		ImageView buttonDay2 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day2);
		ImageView buttonDay3 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day3);
		ImageView buttonDay4 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day4);
		ImageView buttonDay5 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day5);
		ImageView buttonDay6 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day6);
	
		RelativeLayout layoutOff = (RelativeLayout) view.findViewById(R.id.fragment_acschedule_layout_offschedule);
		
		buttonDay0.setOnTouchListener(new OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Each toggle fires only on ACTION_DOWN, and returning true takes the whole
				// gesture, so one press toggles the day once, not again on move or release.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					switchScheduleDay(DeviceSchedule.DAY_MONDAY);
				}
			    return true;
			}
		});

		buttonDay1.setOnTouchListener(new OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					switchScheduleDay(DeviceSchedule.DAY_TUESDAY);
				}
			    return true;
			}
		});
		
		buttonDay2.setOnTouchListener(new OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					switchScheduleDay(DeviceSchedule.DAY_WEDNESDAY);
				}
			    return true;
			}
		});
		
		buttonDay3.setOnTouchListener(new OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					switchScheduleDay(DeviceSchedule.DAY_THURSDAY);
				}
			    return true;
			}
		});

		buttonDay4.setOnTouchListener(new OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					switchScheduleDay(DeviceSchedule.DAY_FRIDAY);
				}
			    return true;
			}
		});
		
		buttonDay5.setOnTouchListener(new OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					switchScheduleDay(DeviceSchedule.DAY_SATURDAY);
				}
			    return true;
			}
		});		
		
		buttonDay6.setOnTouchListener(new OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					switchScheduleDay(DeviceSchedule.DAY_SUNDAY);
				}
			    return true;
			}
		});				
		
		// This overlay is visible while the schedule is disabled, so touching it switches the
		// schedule back on.
		layoutOff.setOnTouchListener(new OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					switchEnabled();
				}
			    return true;
			}
		});	 
		 
		TextView textViewName = (TextView) view.findViewById(R.id.fragment_acschedule_textview_name);
		textViewName.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
		    	showSelectTimer();
			}
		});	  	 
		 
		Button buttonSave = (Button) view.findViewById(R.id.fragment_acschedule_button_save);
		buttonSave.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveSchedule();
				
				// Runs after saveSchedule returns, whether or not saveSchedule stored the
				// schedule.
				MainApplication.deviceManager.forceDeviceConfigurationUpdate();
			}
		});
		
		Button buttonBuyPro = (Button) view.findViewById(R.id.fragment_acschedule_button_buypro);
		buttonBuyPro.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				buyPROVersion();
			}
		});		
	}
	
	
	public boolean hasDataChanged()
	{
		if (device != null)
		{
			if (view != null)
			{
			}
		}
		
		return false;
	}

	/**
	 * Without the pro version and outside demo mode, the name label and off button are disabled
	 * and the pro overlay is shown. Its empty click listener absorbs taps so the controls beneath
	 * can't be reached. Because updateControls calls this last, its choice for layoutOff overrides
	 * the one updateControls just made.
	 */
	private void checkPRO()
	{
		boolean demoMode = false;
		if (activity instanceof DeviceDetailsActivity)
		{
			demoMode =  ((DeviceDetailsActivity)activity).isDemoMode();
		}
		
		TextView textViewName = (TextView) view.findViewById(R.id.fragment_acschedule_textview_name);
		
		Button buttonOff = (Button) view.findViewById(R.id.fragment_acschedule_button_off);
		
		RelativeLayout layoutOff = (RelativeLayout) view.findViewById(R.id.fragment_acschedule_layout_offschedule);
		RelativeLayout layoutPro = (RelativeLayout) view.findViewById(R.id.fragment_acschedule_layout_pro);
		
		layoutPro.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//do nothing, capture click to hide controls behind
			}
		});
			
		if ((!MainApplication.userSettings.isProVersion()) && (!demoMode))
		{
			textViewName.setEnabled(false);
			buttonOff.setEnabled(false);
			layoutOff.setVisibility(View.INVISIBLE);
			layoutPro.setVisibility(View.VISIBLE);
		}
		else
		{
			textViewName.setEnabled(true);
			buttonOff.setEnabled(true);
			layoutPro.setVisibility(View.INVISIBLE);
		}
	}
	
	private void buyPROVersion()
	{
		Intent myIntent = new Intent(activity, BillingActivity.class);
		// The billing screen gets the product to offer through the "product_sku" extra.
		myIntent.putExtra("product_sku", "synergy_pro");
		startActivity(myIntent);
	}
	
	
	/**
	 * Group numbers outside 1 to 4, or no device, are ignored. Cloning keeps edits off the device's
	 * stored schedule.
	 */
	private void showScheduleGroup(int group)
	{
		if (group < 1 || group > Device.MAX_SCHEDULES || device == null)
		{
			return;
		}
		
		scheduleGroup = group;
		deviceSchedule = device.getSchedule(group).clone();
		updateControls();
	}
	
	@SuppressLint("DefaultLocale") 
	private void updateControls()
	{
		// Every shown value comes from deviceSchedule, so each edit path calls this after changing
		// the copy.
		if (device == null || deviceSchedule == null || view == null)
		{
			return;
		}
		
		String[] scheduleNamesArr = activity.getResources().getStringArray(R.array.device_schedule_names);
		
		TextView textViewName = (TextView) view.findViewById(R.id.fragment_acschedule_textview_name);
		// The name array is indexed from 0: group 3 shows entry 2.
		textViewName.setText(scheduleNamesArr[scheduleGroup-1]);
		
		TempHorizControlView tempHorizControlView = (TempHorizControlView) view.findViewById(R.id.fragment_acschedule_imageview_tempset);
		tempHorizControlView.setSetTemperature(deviceSchedule.getTempSet());
		
		// Hours and minutes are zero-padded to two digits, so 7 and 5 show as "07:05".
		String timeFrom = String.format("%02d:%02d", deviceSchedule.getStartHour(), deviceSchedule.getStartMinute());
		String timeTo = String.format("%02d:%02d", deviceSchedule.getEndHour(), deviceSchedule.getEndMinute());

		Button buttonFrom = (Button) view.findViewById(R.id.fragment_acschedule_button_from);
		Button buttonTo = (Button) view.findViewById(R.id.fragment_acschedule_button_to);
		buttonFrom.setText(timeFrom);
		buttonTo.setText(timeTo);
		
		ImageView buttonDay0 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day0);
		ImageView buttonDay1 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day1);
		ImageView buttonDay2 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day2);
		ImageView buttonDay3 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day3);
		ImageView buttonDay4 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day4);
		ImageView buttonDay5 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day5);
		ImageView buttonDay6 = (ImageView) view.findViewById(R.id.fragment_acschedule_imageview_day6);
		// The pressed state of each day image marks whether that day is enabled in the copy.
		buttonDay0.setPressed(deviceSchedule.isDayEnabled(DeviceSchedule.DAY_MONDAY));
		buttonDay1.setPressed(deviceSchedule.isDayEnabled(DeviceSchedule.DAY_TUESDAY));
		buttonDay2.setPressed(deviceSchedule.isDayEnabled(DeviceSchedule.DAY_WEDNESDAY));
		buttonDay3.setPressed(deviceSchedule.isDayEnabled(DeviceSchedule.DAY_THURSDAY));
		buttonDay4.setPressed(deviceSchedule.isDayEnabled(DeviceSchedule.DAY_FRIDAY));
		buttonDay5.setPressed(deviceSchedule.isDayEnabled(DeviceSchedule.DAY_SATURDAY));
		buttonDay6.setPressed(deviceSchedule.isDayEnabled(DeviceSchedule.DAY_SUNDAY));
		
		Button buttonSave = (Button) view.findViewById(R.id.fragment_acschedule_button_save);
		// The save label gets the group number appended after a space.
		buttonSave.setText(activity.getResources().getString(R.string.fragment_acschedule_button_save) + " " + scheduleGroup);
		
		RelativeLayout layoutOff = (RelativeLayout) view.findViewById(R.id.fragment_acschedule_layout_offschedule);
		layoutOff.setVisibility(deviceSchedule.isEnabled() ? View.INVISIBLE : View.VISIBLE);

		checkPRO();
	}
	
	/**
	 * Toggles the copy's enabled flag and redraws. Only switching off also calls saveSchedule at
	 * once, which still checks days and overlaps; switching on waits for Save.
	 */
	private void switchEnabled()
	{
		if (deviceSchedule != null)
		{
			boolean enabled = deviceSchedule.isEnabled();
			deviceSchedule.setEnabled(!enabled);
			updateControls();
			
			if (deviceSchedule.isEnabled() == false)
			{
				saveSchedule();
			}
		}
	}
	
	/**
	 * Flips one day in the copy: an enabled day is disabled and a disabled one enabled.
	 */
	private void switchScheduleDay(byte day)
	{
		if (deviceSchedule != null)
		{
			boolean dayEnabled = deviceSchedule.isDayEnabled(day);
			if (dayEnabled)
			{
				deviceSchedule.disableDay(day);
			}
			else
			{
				deviceSchedule.enableDay(day);
			}
			updateControls();
		}
	}
	
	/**
	 * Opens the time dialog preset to the current start. OK stores the new start, then moves the
	 * end so it stays after the start; Cancel only redraws.
	 */
	private void selectFrom()
	{
		if (deviceSchedule != null)
		{
			dismissDialogs();
			dialogTimeSelect = new ScheduleTimeSelectDialog(activity, deviceSchedule.getStartHour(), deviceSchedule.getStartMinute());
			Button buttonSelect = (Button) dialogTimeSelect.findViewById(R.id.dialog_timeselect_button_ok);
			Button buttonCancel = (Button) dialogTimeSelect.findViewById(R.id.dialog_timeselect_button_cancel);

			buttonSelect.setOnClickListener(new OnClickListener() 
			{
				@Override 
				public void onClick(View v) 
				{
					// keep the end minute on the same 10-minute step as the new start minute
					int stepToMatch = dialogTimeSelect.getMinute() % DeviceSchedule.STEP_MINUTE;
					
					int endMinute = deviceSchedule.getEndMinute();
					// Keeps the end minute's step block and gives it the new start's remainder: if
					// STEP_MINUTE were 10, a start minute of 25 (remainder 5) turns an end minute
					// of 40 into 45.
					deviceSchedule.setEndMinute((byte)((endMinute / DeviceSchedule.STEP_MINUTE) * DeviceSchedule.STEP_MINUTE + stepToMatch));
					
					deviceSchedule.setStartHour((byte)dialogTimeSelect.getHour());
					deviceSchedule.setStartMinute((byte)dialogTimeSelect.getMinute());
					
					// An end hour at or before the new start hour, earlier hours included, is
					// pulled up to the start hour. With step 10, start 14:55 and end 14:30: the
					// end first becomes 14:35, then 35 <= 55 gives minute 65, which wraps to
					// 15:05.
					if (deviceSchedule.getEndHour() <= dialogTimeSelect.getHour())
					{
						deviceSchedule.setEndHour((byte)dialogTimeSelect.getHour());
						
						if (deviceSchedule.getEndMinute() <= dialogTimeSelect.getMinute())
						{
							deviceSchedule.setEndMinute((byte)(dialogTimeSelect.getMinute() + DeviceSchedule.STEP_MINUTE));
							// Keeps the end minute within 0 to 59, in the next hour.
							if (deviceSchedule.getEndMinute() >= 60)
							{
								deviceSchedule.setEndMinute((byte) (deviceSchedule.getEndMinute() - 60));
								// Wraps the hour past midnight: a start of 23:55 with step 10
								// gives an end of 00:05.
								deviceSchedule.setEndHour((byte) ((deviceSchedule.getEndHour() + 1) % 24));
							}
						}
					}			

					dismissDialogs();
					updateControls();
				}
			});		
			
			buttonCancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismissDialogs();
					updateControls();
				}
			});
			dialogTimeSelect.show();
		}
	}
	
	/**
	 * Opens the dialog preset to the current end and also passes the start. OK writes the chosen
	 * end hour and minute unchanged; Cancel only redraws.
	 */
	private void selectTo()
	{
		if (deviceSchedule != null)
		{
			dismissDialogs();
			dialogTimeSelect = new ScheduleTimeSelectDialog(activity, deviceSchedule.getEndHour(), deviceSchedule.getEndMinute(), deviceSchedule.getStartHour(), deviceSchedule.getStartMinute());
			Button buttonSelect = (Button) dialogTimeSelect.findViewById(R.id.dialog_timeselect_button_ok);
			Button buttonCancel = (Button) dialogTimeSelect.findViewById(R.id.dialog_timeselect_button_cancel);
			
			buttonSelect.setOnClickListener(new OnClickListener() 
			{
				@Override 
				public void onClick(View v) 
				{
					deviceSchedule.setEndHour((byte)dialogTimeSelect.getHour());
					deviceSchedule.setEndMinute((byte)dialogTimeSelect.getMinute());
					dismissDialogs();
					updateControls();
				}
			});		
			
			buttonCancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismissDialogs();
					updateControls();
				}
			});
			dialogTimeSelect.show();
		}
	}
	
	/**
	 * Opens the spinner's list from the name label; picking an entry reaches onItemSelected and
	 * loads that group.
	 */
	public void showSelectTimer()
	{
		Spinner spinnerTimerName = (Spinner) view.findViewById(R.id.fragment_acschedule_spinner_name);
		spinnerTimerName.performClick();
	}
	
	/**
	 * Stops with an error dialog if no day is set, or if the copy overlaps any other stored group.
	 * Otherwise it stores a new schedule in the current slot and shows a toast with the group
	 * number.
	 */
	public void saveSchedule()
	{
		if (deviceSchedule != null)
		{
			if (deviceSchedule.getDays() == DeviceSchedule.DAY_NONE)
			{
				dialogScheduleError = new ScheduleErrorDialog(activity, R.string.dialog_scheduleerror_selectday, "","");
				Button buttonOK = (Button) dialogScheduleError.findViewById(R.id.dialog_scheduleerror_button_ok);
				
				buttonOK.setOnClickListener(new OnClickListener() 
				{
					@Override 
					public void onClick(View v) 
					{
						dismissDialogs();
						updateControls();
					}
				});	
				dialogScheduleError.show();
				return;
			}
			
			// Empty slots and the group being edited are skipped, and only the first overlapping
			// group is reported.
			for (int number=1; number<=Device.MAX_SCHEDULES; number++)
			{
				DeviceSchedule ds = device.getSchedule(number);
				if (ds == null)
				{
					continue;
				}
				
				if (number == scheduleGroup)
				{
					continue;
				}
				
				if (ds.overlaps(deviceSchedule))
				{
					// The first format argument reads as the group number, a colon, and the
					// overlapping schedule's string form.
					dialogScheduleError = new ScheduleErrorDialog(activity, R.string.dialog_scheduleerror_overlap, number+":"+ds,"");
					Button buttonOK = (Button) dialogScheduleError.findViewById(R.id.dialog_scheduleerror_button_ok);
					
					buttonOK.setOnClickListener(new OnClickListener() 
					{
						@Override 
						public void onClick(View v) 
						{
							dismissDialogs();
							updateControls();
						}
					});	
					dialogScheduleError.show();
					return;
				}
			}
			
			// A new instance keeps the device from holding the object the fragment goes on
			// editing.
			DeviceSchedule updatedSchedule = new DeviceSchedule(deviceSchedule);
			device.setSchedule(scheduleGroup, updatedSchedule);
			
			String resourceText = getResources().getString(R.string.fragment_acschedule_toast_saved);
			String toastMessage = String.format(resourceText, scheduleGroup);
			
			Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();	
		}
	}

	/**
	 * Re-reads the device and redraws, but keeps the working copy, so unsaved edits remain on
	 * screen rather than the refreshed device's schedule.
	 */
	public void refreshDevice()
	{
		Log.v("synlg-acc", "DeviceScheduleFragment:refreshDevice()");
		
		if (activity instanceof DeviceDetailsActivity)
		{
			device =  ((DeviceDetailsActivity)activity).getDevice();
		}
		
		if (view == null || device == null)
		{
			return;	
		}		
		
		updateControls();
	}
	
	/**
	 * Clears each field after dismissing it, so repeated calls do nothing and a new dialog never
	 * leaves an old one open.
	 */
	private void dismissDialogs()
	{
		if (dialogTimeSelect != null)
		{
			dialogTimeSelect.dismiss();
			dialogTimeSelect = null;
		}
		
		if (dialogScheduleError != null)
		{
			dialogScheduleError.dismiss();
			dialogScheduleError = null;
		}
	}
}
