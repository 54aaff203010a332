/*
 * Shows one of two HTML help pages, read from assets and localized through a string resource, with
 * clickable links and a back button that closes the screen.
 */
package com.alvatra.accontrol;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvatra.accontrol.utils.Utils;

public class HelpActivity extends Activity 
{   
    public static final String INTENT_HELP_TYPE = "help";
    /**
     * Values of the INTENT_HELP_TYPE extra; a missing extra falls back to the options page.
     */
    public static final int INTENT_HELP_OPTIONS = 1;
    public static final int INTENT_HELP_DEVICE = 2;

    // -------------------------------------------------------------------------
    // Activity life event
    // -------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Utils.setFullscreen(this);
        
        int helpType = getIntent().getIntExtra(INTENT_HELP_TYPE, INTENT_HELP_OPTIONS);
        
        setView(helpType);
    }
    
    // -------------------------------------------------------------------------
    // UI
    // ------------------------------------------------------------------------- 
    private void setView(int helpType)
    {
        setContentView(R.layout.activity_help);
        
        String locale = getResources().getString(R.string.locale);
        // Starts empty, so a help type matching neither constant shows a blank page.
        Spanned helpContent = Html.fromHtml("");
        
        TextView textViewContent = (TextView) findViewById(R.id.help_textview_content);

        if(helpType == INTENT_HELP_OPTIONS)
        {
            // The asset name joins the page number with the locale string; for example, a locale
            // of en gives help/help-2-en.txt.
            helpContent = Html.fromHtml(Utils.readTextFileFromAsset(this, "help/help-2-"+locale+".txt"));
        }
        else if(helpType == INTENT_HELP_DEVICE)
        {
            helpContent = Html.fromHtml(Utils.readTextFileFromAsset(this, "help/help-5-"+locale+".txt"));
        }

        textViewContent.setText(helpContent);
        // Lets links inside the HTML be followed by tapping them.
        textViewContent.setMovementMethod(LinkMovementMethod.getInstance());
        
        Button buttonBack = (Button) findViewById(R.id.help_button_back);
        
        buttonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });
    }

    // -------------------------------------------------------------------------
    // Internal
    // -------------------------------------------------------------------------     
    private void goBack()
    {
        finish();
    }
}
