/*
 * Shows one air-conditioner device taken from the hosting DeviceDetailsActivity and turns taps on
 * its widgets into changes on that Device object. On each resume, setupControls fetches the device
 * and attaches listeners, then updateControls paints every widget from the device's current
 * values. Each toggle, fan step or mode handler writes to the device and then calls updateControls
 * again. All handlers share the device and activity fields. The view field is set in onCreateView
 * and cleared in onDetach, and setupControls does nothing while it is null. refreshDevice lets the
 * activity push a reloaded device into an existing fragment.
 */
package com.alvatra.accontrol.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvatra.accontrol.DeviceDetailsActivity;
import com.alvatra.accontrol.MainApplication;
import com.alvatra.accontrol.R;
import com.alvatra.accontrol.device.Device;
import com.alvatra.accontrol.views.TempControlView;

public class DeviceControlFragment extends Fragment {

	/**
	 * Device being shown and changed. It stays null until setupControls or refreshDevice finds a
	 * DeviceDetailsActivity host, and every handler does nothing while it is null.
	 */
	private Device device = null;

	/**
	 * Root of the inflated layout, used for every findViewById. It is null before onCreateView and
	 * after onDetach.
	 */
	private View view = null;

	/**
	 * Host captured in setupControls. The back and help listeners and refreshDevice use this field
	 * rather than calling getActivity again.
	 */
	private Activity activity = null;

	/**
	 * Kept so setupControls can remove the previous watcher; otherwise each resume would add one
	 * more watcher that saves the name again.
	 */
	private TextWatcher nameWatcher = null;

	/**
	 * Icons indexed directly by the coerced mode value in updateControls, so the order here must
	 * follow the numeric values of the Device mode constants. The three arrays below follow the
	 * same order.
	 */
	private int[] resIdFanSpeed = {
			R.drawable.icon_fanspeedauto,
			R.drawable.icon_fanspeedcool,
			R.drawable.icon_fanspeedfan,
			R.drawable.icon_fanspeedheat,
			R.drawable.icon_fanspeeddry,

	};

	private int[] resIdSwing = {
			R.drawable.icon_swingauto,
			R.drawable.icon_swingcool,
			R.drawable.icon_swingfan,
			R.drawable.icon_swingheat,
			R.drawable.icon_swingdry,
	};

	private int[] resIdPlasma = {
			R.drawable.icon_plasmaauto,
			R.drawable.icon_plasmacool,
			R.drawable.icon_plasmafan,
			R.drawable.icon_plasmaheat,
			R.drawable.icon_plasmadry,
	};

	private int[] resIdPower = {
			R.drawable.icon_powerauto,
			R.drawable.icon_powercool,
			R.drawable.icon_powerfan,
			R.drawable.icon_powerheat,
			R.drawable.icon_powerdry,
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v("synlg-acc", "DeviceControlFragment:onCreateView()");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.fragment_accontrol, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hides any soft keyboard open on this window, so it is not left up when the name field
		// appears.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void onResume() {
		Log.v("synlg-acc", "DeviceControlFragment:onResume()");
		super.onResume();
		// Setup must run first: it sets the device that updateControls reads and attaches the name
		// watcher that updateControls' setText then triggers.
		setupControls();
		updateControls();
	}

	@Override
	public void onDetach() {
		Log.v("synlg-acc", "DeviceControlFragment:onDetach()");
		super.onDetach();
		// With view null, setupControls skips all work and refreshDevice only updates the device
		// field.
		view = null;
	}

	/**
	 * Binds every widget to the current device: the name field, back and help buttons, error
	 * banner, temperature control, the four function icons, the five mode buttons and the
	 * power-off overlay.
	 */
	private void setupControls() {
		if (view != null) {
			activity = getActivity();
			// With any other host the device field keeps its previous value, which may be null.
			if (activity instanceof DeviceDetailsActivity) {
				device = ((DeviceDetailsActivity)activity).getDevice();
			}
			if (device != null) {
				EditText editTextName = (EditText)view.findViewById(R.id.fragment_accontrol_edittext_name);
				// Every edit, including the setText in updateControls, stores and saves the name
				// under the device number. The watcher of an earlier resume is replaced.
				editTextName.removeTextChangedListener(nameWatcher);
				nameWatcher = new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						MainApplication.userSettings.setDeviceName(device.getNumber(), s.toString());
						MainApplication.userSettings.saveSettings();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				};
				editTextName.addTextChangedListener(nameWatcher);

				Button buttonBack = (Button)view.findViewById(R.id.fragment_accontrol_button_back);
				Button buttonHelp = (Button)view.findViewById(R.id.fragment_accontrol_button_help);
				buttonBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (activity instanceof DeviceDetailsActivity) {
							((DeviceDetailsActivity)activity).goBack();
						}
					}
				});

				buttonHelp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (activity instanceof DeviceDetailsActivity) {
							((DeviceDetailsActivity)activity).showHelp();
						}
					}
				});

				RelativeLayout layoutError =
					(RelativeLayout) view.findViewById(R.id.fragment_accontrol_layout_error);

				// Only a positive error code shows the banner; zero or a negative value hides it.
				// updateControls repeats this check on every repaint.
				if(device.getUnitError() > 0)
				{
					String errorCode = String.valueOf(device.getUnitError());
					String resourceText = getResources().getString(R.string.devicedetails_info_uniterror);
					TextView errorTV = (TextView)view.findViewById(R.id.fragment_accontrol_layout_error_textview);
					// Fills the string resource's format placeholder with the decimal error code,
					// for example 12 becomes "12".
					errorTV.setText(String.format(resourceText, errorCode));
					layoutError.setVisibility(View.VISIBLE);
				}
				else
				{
					layoutError.setVisibility(View.INVISIBLE);
				}

				TempControlView tempControlView =
						(TempControlView)view.findViewById(R.id.fragment_accontrol_imageview_tempchange);
				tempControlView.setMode(device.getMode());
				tempControlView.setSetTemperature(device.getSetTemperature());
				tempControlView.setActualTemperature(device.getActualTemperature());
				// The new set temperature is only written to the device; the fragment does not
				// repaint, because the temperature control already shows the value it reports.
				tempControlView.setOnSetTemperatureChangeListener(
						new TempControlView.OnSetTemperatureChangeListener() {
							@Override
							public void onSetTemperatureChanged(byte newSetTemp) {
								if (device != null){
									device.setSetTemperature(newSetTemp);
									Log.v("synlg-acc",
											"DeviceControlFragment:onSetTemperatureChanged() "
											+ "setTemperature=" + newSetTemp);
								}
							}
				});

				ImageView imageViewFanSpeed =
						(ImageView)view.findViewById(R.id.fragment_accontrol_imageview_fanspeed);
				ImageView imageViewPlasma =
						(ImageView)view.findViewById(R.id.fragment_accontrol_imageview_plasma);
				ImageView imageViewSwing =
						(ImageView)view.findViewById(R.id.fragment_accontrol_imageview_swing);
				ImageView imageViewPower =
						(ImageView)view.findViewById(R.id.fragment_accontrol_imageview_power);
				Button buttonMode0 =(Button)view.findViewById(R.id.fragment_accontrol_button_mode_0);
				Button buttonMode1 =(Button)view.findViewById(R.id.fragment_accontrol_button_mode_1);
				Button buttonMode2 =(Button)view.findViewById(R.id.fragment_accontrol_button_mode_2);
				Button buttonMode3 =(Button)view.findViewById(R.id.fragment_accontrol_button_mode_3);
				Button buttonMode4 =(Button)view.findViewById(R.id.fragment_accontrol_button_mode_4);
				RelativeLayout layoutOff =
						(RelativeLayout)view.findViewById(R.id.fragment_accontrol_layout_off);

				// Fan speed reacts to a full click. The other icons use touch listeners that act
				// on ACTION_DOWN and return true, which consumes the whole gesture so those views
				// never receive a click.
				imageViewFanSpeed.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						stepFanSpeed();
					}
				});

				imageViewPlasma.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							switchPlasma();
						}
						return true;
					}
				});

				imageViewSwing.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event){
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							switchSwing();
						}
						return true;
					}
				});

				imageViewPower.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							switchPower();
						}
						return true;
					}
				});

				buttonMode0.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							changeMode(Device.MODE_AUTO);
						}
						return true;
					}
				});

				buttonMode1.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							changeMode(Device.MODE_COOLING);
						}
						return true;
					}
				});

				buttonMode2.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							changeMode(Device.MODE_FAN);
						}
						return true;
					}
				});

				buttonMode3.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							changeMode(Device.MODE_HEAT);
						}
						return true;
					}
				});

				buttonMode4.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							changeMode(Device.MODE_DRY);
						}
						return true;
					}
				});

				// The overlay is visible only while the device is off, and pressing it turns the
				// power back on.
				layoutOff.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							switchPower();
						}
						return true;
					}
				});
			}
		}
	}

	/**
	 * Reads a snapshot of the device, clamps the mode and fan speed to their known ranges, and
	 * sets the name, pressed states, icons, overlay and error banner from that snapshot. It does
	 * not touch the temperature control; changeMode and refreshDevice update that control
	 * themselves.
	 */
	private void updateControls() {
		if (device != null) {
			// Get current settings from actual device
			byte deviceNumber = device.getNumber();
			byte deviceMode = device.getMode();
			byte deviceFanSpeed = device.getFanSpeed();
			short deviceUnitError = device.getUnitError();
			boolean devicePlasma = device.isPlasmaEnabled();
			boolean deviceSwing = device.isSwingEnabled();
			boolean devicePower = device.isEnabled();

			// Coerce the corresponding values
			if (deviceMode < Device.MODE_AUTO || deviceMode > Device.MODE_DRY)
				deviceMode = Device.MODE_AUTO;
			// Clamping only affects the display and leaves the device unchanged. For example, a
			// mode above MODE_DRY is shown as MODE_AUTO, and a fan value outside
			// FAN_AUTO..FAN_VERY_HIGH is shown as FAN_AUTO.
			if (deviceFanSpeed < Device.FAN_AUTO || deviceFanSpeed > Device.FAN_VERY_HIGH)
				deviceFanSpeed = Device.FAN_AUTO;

			// Update controls with correct values
			EditText editTextName = (EditText)view.findViewById(R.id.fragment_accontrol_edittext_name);
			editTextName.setText(MainApplication.userSettings.getDeviceName(deviceNumber));

			ImageView imageViewFanSpeedBar =
					(ImageView)view.findViewById(R.id.fragment_accontrol_imageview_fanspeed_bar);
			ImageView imageViewPlasma =
					(ImageView)view.findViewById(R.id.fragment_accontrol_imageview_plasma);
			ImageView imageViewSwing =
					(ImageView)view.findViewById(R.id.fragment_accontrol_imageview_swing);
			ImageView imageViewPower =
					(ImageView)view.findViewById(R.id.fragment_accontrol_imageview_power);

			ImageView imageViewFanSpeedIcon =
					(ImageView)view.findViewById(R.id.fragment_accontrol_imageview_fanspeed_icon);
			ImageView imageViewPlasmaIcon =
					(ImageView)view.findViewById(R.id.fragment_accontrol_imageview_plasma_icon);
			ImageView imageViewSwingIcon =
					(ImageView)view.findViewById(R.id.fragment_accontrol_imageview_swing_icon);
			ImageView imageViewPowerIcon =
					(ImageView)view.findViewById(R.id.fragment_accontrol_imageview_power_icon);

			Button buttonMode0 =(Button)view.findViewById(R.id.fragment_accontrol_button_mode_0);
			Button buttonMode1 =(Button)view.findViewById(R.id.fragment_accontrol_button_mode_1);
			Button buttonMode2 =(Button)view.findViewById(R.id.fragment_accontrol_button_mode_2);
			Button buttonMode3 =(Button)view.findViewById(R.id.fragment_accontrol_button_mode_3);
			Button buttonMode4 =(Button)view.findViewById(R.id.fragment_accontrol_button_mode_4);

			// The bar drawable is selected by level, and the level is the clamped fan speed value
			// itself.
			imageViewFanSpeedBar.setImageLevel(deviceFanSpeed);
			// The pressed state is used as an on/off indicator for each toggle icon.
			imageViewPlasma.setPressed(devicePlasma);
			imageViewSwing.setPressed(deviceSwing);
			imageViewPower.setPressed(devicePower);
			buttonMode0.setPressed(deviceMode == Device.MODE_AUTO);
			buttonMode1.setPressed(deviceMode == Device.MODE_COOLING);
			buttonMode2.setPressed(deviceMode == Device.MODE_FAN);
			buttonMode3.setPressed(deviceMode == Device.MODE_HEAT);
			buttonMode4.setPressed(deviceMode == Device.MODE_DRY);

			// The mode clamping above keeps this index within the range of the mode constants.
			imageViewFanSpeedIcon.setImageResource(resIdFanSpeed[deviceMode]);
			imageViewPlasmaIcon.setImageResource(resIdPlasma[deviceMode]);
			imageViewSwingIcon.setImageResource(resIdSwing[deviceMode]);
			imageViewPowerIcon.setImageResource(resIdPower[deviceMode]);

			RelativeLayout layoutOff =
					(RelativeLayout)view.findViewById(R.id.fragment_accontrol_layout_off);
			// Invisible rather than gone, so the overlay keeps its place in the layout.
			layoutOff.setVisibility(devicePower ? View.INVISIBLE : View.VISIBLE);
			
			RelativeLayout layoutError =
				(RelativeLayout)view.findViewById(R.id.fragment_accontrol_layout_error);
			
			if(deviceUnitError > 0)
			{
				String errorCode = String.valueOf(device.getUnitError());
				String resourceText = getResources().getString(R.string.devicedetails_info_uniterror);
				TextView errorTV = (TextView)view.findViewById(R.id.fragment_accontrol_layout_error_textview);
				errorTV.setText(String.format(resourceText, errorCode));
				layoutError.setVisibility(View.VISIBLE);
			}
			else
			{
				layoutError.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void showSelectFanSpeed() {
	}

	/**
	 * Reads the current flag, writes its inverse back to the device, then repaints from the
	 * device.
	 */
	private void switchPlasma() {
		if (device != null) {
			boolean currPlasma = device.isPlasmaEnabled();
			device.setPlasmaEnabled(!currPlasma);
			Log.v("synlg-acc", "DeviceControlFragment:switchPlasma() plasma=" + !currPlasma);
			updateControls();
		}
	}

	private void switchSwing() {
		if (device != null) {
			boolean currSwing = device.isSwingEnabled();
			device.setSwingEnabled(!currSwing);
			Log.v("synlg-acc", "DeviceControlFragment:switchSwing() swing=" + !currSwing);
			updateControls();
		}
	}

	/**
	 * Called by both the power icon and the off overlay.
	 */
	private void switchPower() {
		if (device != null) {
			boolean currEnabled = device.isEnabled();
			device.setEnabled(!currEnabled);
			Log.v("synlg-acc", "DeviceControlFragment:switchPower() enabled=" + !currEnabled);
			updateControls();
		}
	}

	/**
	 * Cycles through the fan speeds in the order AUTO, VERY_LOW, LOW, MIDDLE, HIGH, VERY_HIGH and
	 * back to AUTO. For example, HIGH goes to VERY_HIGH and VERY_HIGH goes to AUTO. An
	 * unrecognized value matches no case and is written back unchanged.
	 */
	public void stepFanSpeed() {
		if (device != null) {
			byte currFanSpeed = device.getFanSpeed();
			byte newFanSpeed = currFanSpeed;
			switch (currFanSpeed) {
				case Device.FAN_AUTO:
					newFanSpeed = Device.FAN_VERY_LOW;
					break;
				case Device.FAN_VERY_LOW:
					newFanSpeed = Device.FAN_LOW;
					break;
				case Device.FAN_LOW:
					newFanSpeed = Device.FAN_MIDDLE;
					break;
				case Device.FAN_MIDDLE:
					newFanSpeed = Device.FAN_HIGH;
					break;
				case Device.FAN_HIGH:
					newFanSpeed = Device.FAN_VERY_HIGH;
					break;
				case Device.FAN_VERY_HIGH:
					newFanSpeed = Device.FAN_AUTO;
					break;
			}
			device.setFanSpeed(newFanSpeed);
			Log.v("synlg-acc", "DeviceControlFragment:stepFanSpeed() newFanSpeed=" + newFanSpeed);
			updateControls();
		}
	}

	/**
	 * The mode is pushed to the temperature control separately, because updateControls only
	 * refreshes the buttons and icons.
	 */
	private void changeMode(byte mode) {
		Log.v("synlg-acc", "DeviceControlFragment:changeMode() mode=" + mode);
		if (device != null) {
			device.setMode(mode);
			updateControls();
			TempControlView tempControlView =
					(TempControlView)view.findViewById(R.id.fragment_accontrol_imageview_tempchange);
			tempControlView.setMode(mode);
		}
	}

	// Reloads the device from the activity and refreshes the UI with its data
	public void refreshDevice() {
		Log.v("synlg-acc", "DeviceControlFragment:refreshDevice()");
		// Uses the activity stored by setupControls. Before the first resume that field is null,
		// so the device field is not replaced.
		if (activity instanceof DeviceDetailsActivity) {
			device = ((DeviceDetailsActivity)activity).getDevice();
		}
		if (view != null && device != null) {
			updateControls();
			// Unlike updateControls, this also reloads the temperature control's mode, set
			// temperature and actual temperature from the new device.
			TempControlView tempControlView =
					(TempControlView)view.findViewById(R.id.fragment_accontrol_imageview_tempchange);
			tempControlView.setMode(device.getMode());
			tempControlView.setSetTemperature(device.getSetTemperature());
			tempControlView.setActualTemperature(device.getActualTemperature());
		}
	}
}
