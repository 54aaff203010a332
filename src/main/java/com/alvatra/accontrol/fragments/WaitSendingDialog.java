/*
 * Shows the dialog_wait_sending layout in an untitled dialog that the back key and outside taps
 * cannot cancel, so the code that opens it must dismiss it.
 */
package com.alvatra.accontrol.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.alvatra.accontrol.R;

public class WaitSendingDialog extends Dialog {
    
    public WaitSendingDialog(Context context) {
        super(context);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_wait_sending);
        
        setCancelable(false);
    }
}
