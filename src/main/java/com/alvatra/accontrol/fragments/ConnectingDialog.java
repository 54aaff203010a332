/*
 * Shows a title-less connecting dialog; setCancelable(false) stops the back key from closing it,
 * so whoever shows it must dismiss it.
 */
package com.alvatra.accontrol.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.alvatra.accontrol.R;

public class ConnectingDialog extends Dialog {

	public ConnectingDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_connecting);
		setCancelable(false);
	}
}
