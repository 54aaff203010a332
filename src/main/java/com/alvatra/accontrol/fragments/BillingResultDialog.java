/*
 * Shows a title-less dialog whose description is the string resource resId formatted with price
 * and formattedPrice as its first and second arguments.
 */
package com.alvatra.accontrol.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.alvatra.accontrol.R;

public class BillingResultDialog extends Dialog {

	public BillingResultDialog(Context context, int resId, String price, String formattedPrice) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_billing_result);

		String resource = getContext().getResources().getString(resId);
		// The resource must use format specifiers for two arguments; String.format ignores extra
		// arguments.
		final String text = String.format(resource, price, formattedPrice);

		TextView textViewDescription = (TextView) findViewById(R.id.dialog_billingresult_textview_description);
		textViewDescription.setText(text);
	}
}
