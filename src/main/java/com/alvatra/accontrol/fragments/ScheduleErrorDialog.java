/*
 * Builds a title-less error dialog whose text is the string resource stringId, formatted with the
 * two strings as its format arguments. It attaches no listener to its OK button, so callers find
 * that button and decide what closing does.
 */
package com.alvatra.accontrol.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.alvatra.accontrol.R;

public class ScheduleErrorDialog extends Dialog
{
	public ScheduleErrorDialog(Context context, int stringId, String deviceSchedule, String overlappedSchedule)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_schedule_error);
		
		String descriptionText = getContext().getResources().getString(stringId);
		descriptionText = String.format(descriptionText, deviceSchedule, overlappedSchedule);
		
		TextView textViewDescription = (TextView)this.findViewById(R.id.dialog_scheduleerror_textview_description);
		textViewDescription.setText(descriptionText);
	}
}
