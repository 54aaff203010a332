/*
 * Shows the dialog_no_network layout in a title-less dialog; callers show and dismiss it
 * themselves.
 */
package com.alvatra.accontrol.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.alvatra.accontrol.R;

public class NoNetworkDialog extends Dialog
{
	public NoNetworkDialog(Context context)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_no_network);
	}
}
