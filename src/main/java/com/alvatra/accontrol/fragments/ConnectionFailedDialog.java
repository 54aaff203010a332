/*
 * Shows a title-less dialog whose description is HTML help text read from the assets, with the
 * file chosen by the locale string resource and its links made clickable.
 */
package com.alvatra.accontrol.fragments;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

import com.alvatra.accontrol.R;
import com.alvatra.accontrol.utils.Utils;

public class ConnectionFailedDialog extends Dialog {

	public ConnectionFailedDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_connection_failed);

		String locale = context.getResources().getString(R.string.locale);
		// The path embeds the locale resource, so each translation needs its own
		// help/help-3-<locale>.txt asset.
		String helpHTML = Utils.readTextFileFromAsset(context, "help/help-3-" + locale + ".txt");
		TextView textViewContent = (TextView) findViewById(R.id.dialog_connection_failed_textview_description);
		textViewContent.setText(Html.fromHtml(helpHTML));
		// LinkMovementMethod makes links produced by Html.fromHtml respond to taps instead of only
		// rendering.
		textViewContent.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
