/*
 * Untitled dialog that shows the device error layout; the title feature must be requested before
 * setContentView.
 */
package com.alvatra.accontrol.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.alvatra.accontrol.R;

public class DeviceErrorDialog extends Dialog {

	public DeviceErrorDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_device_error);
	}

}
