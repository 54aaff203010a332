/*
 * Shows one device in two tabs, control and schedule, held as fragments in a single container, and
 * keeps them current while the activity is visible. onCreate finds the device through the shared
 * device manager using the number passed in the intent. It then builds the view and opens the
 * control tab, or shows an error dialog when the device is missing or not properly configured.
 * Between resume and stop the activity listens for device callbacks and turns each into a handler
 * message, so fragment refreshes and toasts run on the main thread. Leaving goes through goBack,
 * which may first force a configuration send and wait up to five seconds.
 */
package com.alvatra.accontrol;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alvatra.accontrol.device.Device;
import com.alvatra.accontrol.device.DeviceManager;
import com.alvatra.accontrol.fragments.DeviceControlFragment;
import com.alvatra.accontrol.fragments.DeviceErrorDialog;
import com.alvatra.accontrol.fragments.DeviceScheduleFragment;
import com.alvatra.accontrol.fragments.WaitSendingDialog;
import com.alvatra.accontrol.utils.Utils;

import java.lang.ref.WeakReference;

public class DeviceDetailsActivity extends FragmentActivity implements Device.DeviceStateListener, DeviceManager.DeviceManagerListener
{    
    public  static final String INTENT_DEVICE_NUMBER = "device_number";
    public static final String INTENT_DEMO = "demo";
    private static final String TAB_CONTROL = "control";
    private static final String TAB_SCHEDULE = "schedule";
    /**
     * Upper bound, in milliseconds, that goBack waits after forcing a configuration update before
     * finishing anyway.
     */
    private static final int FORCE_WAIT_SLEEP = 5000; // ms
    
    /**
     * Non-null only while goBack waits for a forced send; goBack ignores further calls while it is
     * set, and the delayed check finishes the activity only if it is still set.
     */
    private WaitSendingDialog dialogWaitSending = null;
    private DeviceErrorDialog dialogDeviceError = null;
    
    /**
     * Replaced by refreshDevice with the object delivered by device callbacks; incoming devices
     * are matched against it by start address, not by reference.
     */
    private Device device = null;
    private boolean demoMode = false;
    /**
     * Empty until a tab is opened, so the first selectTab call always runs; once set it equals the
     * fragment tag of the open tab.
     */
    private String curTabId = "";
    
    // -------------------------------------------------------------------------
    // Activity life event
    // -------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.v("synlg-acc", "DeviceDetailsActivity:onCreate()");
        super.onCreate(savedInstanceState);
        
        // Without the shared device manager no device can be looked up, so the connection type
        // screen is started instead of building this view.
        if(MainApplication.deviceManager == null)
        {            
            Intent intent = new Intent(this, ConnectionTypeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Remove activities from stack
            startActivity(intent);
        }
        else
        {
            Utils.setFullscreen(this);
            
            // Only stored and exposed through isDemoMode; nothing else in this activity reads it.
            demoMode = getIntent().getBooleanExtra(INTENT_DEMO, false);
            Log.v("synlg-acc", "DeviceDetailsActivity:onCreate() demoMode="+demoMode);
            
            // Falls back to device number 0 when the extra is absent; a number that resolves to no
            // device leads to the error dialog below.
            byte deviceNumber = getIntent().getByteExtra(INTENT_DEVICE_NUMBER, (byte)0);
            device = MainApplication.deviceManager.getDeviceByNumber(deviceNumber);
            
            if((device != null) && device.isProperlyConfigured())
            {
                setView();
                selectTab(TAB_CONTROL);
            }
            else
            {
                showDeviceError();
            }
        }
    }
    
    @Override
    public void onResume()
    {
        Log.v("synlg-acc", "DeviceDetailsActivity:onResume()");
        super.onResume();
           
        // Only touches the tab buttons once a device has been resolved.
        updateControls();
        
        // Listen to device changes (= device actively updated to the device)
        if(MainApplication.deviceManager != null)
        {
            // Registered here and removed in onStop, so device callbacks are received from resume
            // until stop.
            MainApplication.deviceManager.addDeviceStateListener(this);
            MainApplication.deviceManager.addDeviceManagerListener(this);
        }
    }
    
    @Override
    protected void onStop()
    {
        Log.v("synlg-acc", "DeviceDetailsActivity:onStop()");
        super.onStop();
        
        // Dismissing also clears dialogWaitSending, which stops the pending five-second check in
        // goBack from calling finish later.
        dismissDialogs();
        
        if(MainApplication.deviceManager != null)
        {
            MainApplication.deviceManager.removeDeviceStateListener(this);
            MainApplication.deviceManager.removeDeviceManagerListener(this);
        }
    }

    @Override 
    public void onBackPressed() 
    {        
        Log.v("synlg-acc", "DeviceDetailsActivity:onBackPressed()");        
        // Back is routed through goBack so that unsent changes get a chance to be sent first;
        // while a forced send is being awaited, presses are ignored.
        goBack(); 
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
        
        updateControls();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
       
        String prevTabId = curTabId;
        // A new layout means new tab buttons and an empty tab container, so the listeners are
        // wired again.
        setView();
        // The new view's tab container is empty: clearing curTabId lets selectTab() put the open
        // tab's fragment back into it.
        curTabId = "";
        selectTab(prevTabId);
        updateControls();
    }
        
    // -------------------------------------------------------------------------
    // DeviceStateListener implementation
    // -------------------------------------------------------------------------
    @Override
    public void onDeviceStateChanged(Device device)
    {
        // Only callbacks for the shown device pass, compared by start address. The work is posted
        // to the handler instead of done here so that fragment refreshes run on the handler's
        // thread.
        if((this.device != null) && (this.device.getStartAddress() == device.getStartAddress()))
        {
            Log.v("synlg-acc", "DeviceDetailsActivity:onDeviceChanged()");
            
            Message msg = deviceDetailsActivityHandler.obtainMessage();
            msg.what = DeviceDetailsActivityHandler.MSG_DEVICE_CHANGED;
            msg.obj = device;
            deviceDetailsActivityHandler.sendMessage(msg);
        }
    }
    
    @Override
    public void onDeviceStateSent(Device device)
    {
        // Same start-address filter as onDeviceStateChanged; a match posts MSG_DEVICE_SENT so the
        // toast is shown on the handler's thread.
        if((this.device != null) && (this.device.getStartAddress() == device.getStartAddress()))
        {
            Log.v("synlg-acc", "DeviceDetailsActivity:onDeviceStateSent()");
            
            Message msg = deviceDetailsActivityHandler.obtainMessage();
            msg.what = DeviceDetailsActivityHandler.MSG_DEVICE_SENT;
            msg.obj = device;
            deviceDetailsActivityHandler.sendMessage(msg);
        }
    }
    
    @Override
    public void onDevicesUpdated() 
    {
        // Nothing to do
    }
    
    @Override
    public void onDevicesScanned() 
    {
        // Nothing to do
    }
    
    // -------------------------------------------------------------------------
    // Setup view with Control/Schedule tabs
    // -------------------------------------------------------------------------
    private void setView()
    {
        // Called from onCreate and again after each configuration change; every call inflates
        // fresh buttons and wires them again.
        setContentView(R.layout.activity_device_details);
        
        Button buttonTabControl = (Button) findViewById(R.id.devicedetails_button_tab_control);
        Button buttonTabSchedule = (Button) findViewById(R.id.devicedetails_button_tab_schedule);
        
        // Every touch event, not only a tap, calls selectTab; repeated events for the tab that is
        // already open are absorbed by its curTabId check. Returning true consumes the event.
        buttonTabControl.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {                
                selectTab(TAB_CONTROL);
                
                return true;
            }
        });
        buttonTabSchedule.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                selectTab(TAB_SCHEDULE);
                
                return true;
            }
        });
    }
    
    public void updateControls()
    {
        if(device != null)
        {
            Button buttonTabControl = (Button) findViewById(R.id.devicedetails_button_tab_control);
            Button buttonTabSchedule = (Button) findViewById(R.id.devicedetails_button_tab_schedule);
          
            // Any other curTabId, such as the empty value before the first selection, leaves the
            // pressed states untouched.
            if(curTabId.equalsIgnoreCase(TAB_CONTROL))
            {
                buttonTabControl.setPressed(true);
                buttonTabSchedule.setPressed(false);
            }
            else if(curTabId.equalsIgnoreCase(TAB_SCHEDULE))
            {
                buttonTabControl.setPressed(false);
                buttonTabSchedule.setPressed(true);
            }
        }
    }
    
    public void selectTab(String tabId)
    {
        // Selecting the open tab again does nothing. Otherwise every existing tab fragment is
        // detached and only the requested one is attached, or added under its tag the first time,
        // so fragment instances survive switches. Example: control is open and schedule is
        // requested for the first time, so control is detached and a new schedule fragment is
        // added with tag schedule.
        if(!tabId.equals(curTabId))
        {
            FragmentManager fm = getSupportFragmentManager();
            DeviceControlFragment controlFragment = (DeviceControlFragment) fm.findFragmentByTag(TAB_CONTROL);
            DeviceScheduleFragment scheduleFragment = (DeviceScheduleFragment) fm.findFragmentByTag(TAB_SCHEDULE);

            FragmentTransaction ft = fm.beginTransaction();          
            
            // Close all fragment
            if(controlFragment != null)
            {
                ft.detach(controlFragment);
            }
            if(scheduleFragment != null)
            {
                ft.detach(scheduleFragment);
            }
            
            // Open just one
            if(tabId.equalsIgnoreCase(TAB_CONTROL))
            {
                if(controlFragment == null)
                {
                    ft.add(R.id.realtabcontent, new DeviceControlFragment(), TAB_CONTROL);
                }
                else
                {
                    ft.attach(controlFragment);
                }
            }
            else if(tabId.equalsIgnoreCase(TAB_SCHEDULE))
            {
                if(scheduleFragment == null)
                {
                    ft.add(R.id.realtabcontent, new DeviceScheduleFragment(), TAB_SCHEDULE);
                }
                else
                {
                    ft.attach(scheduleFragment);
                }
            }
    
            // commit schedules the transaction rather than running it at once, while curTabId is
            // updated immediately. An id matching neither tab leaves the container empty but is
            // still stored.
            ft.commit();
            
            curTabId = tabId;
            
            updateControls();
        }
    }
    
    // -------------------------------------------------------------------------
    // UI
    // -------------------------------------------------------------------------
    private void refreshDevice(Device device)
    {   
        // Adopts the delivered device object, then asks each tab fragment that exists, attached or
        // detached, to refresh.
        if(device != null)
        {
            this.device = device;
        
            FragmentManager fm = getSupportFragmentManager();
            DeviceControlFragment controlFragment = (DeviceControlFragment) fm.findFragmentByTag(TAB_CONTROL);
            DeviceScheduleFragment scheduleFragment = (DeviceScheduleFragment) fm.findFragmentByTag(TAB_SCHEDULE);
            
            if(controlFragment != null)
            {
                controlFragment.refreshDevice();
            }
            
            if(scheduleFragment != null)
            {
                scheduleFragment.refreshDevice();
            }
        }
    }
    
    private void sentDevice(Device device)
    {
        if(device != null)
        {
            // The display name comes from user settings by device number and fills the format
            // placeholder of the localized toast text.
            String deviceName = MainApplication.userSettings.getDeviceName(device.getNumber());
            String resourceText = getResources().getString(R.string.devicedetails_toast_device_sent);        
            String toastMessage = String.format(resourceText, deviceName);
            
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }
    
    private void showDeviceError()
    {
        // The OK button is looked up on the dialog itself, and pressing it closes this activity
        // because there is no usable device to show.
        dialogDeviceError = new DeviceErrorDialog(this);

        Button buttonOK = (Button) dialogDeviceError.findViewById(R.id.dialog_deviceerror_button_ok);
        buttonOK.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                finishActivity();
            }
        });
        
        dialogDeviceError.show();
    }
    
    // -------------------------------------------------------------------------
    // Internal
    // -------------------------------------------------------------------------
    public void showHelp()
    {
        Intent myIntent = new Intent(this, HelpActivity.class);
        // Requests the device help page; HelpActivity maps this value to its device help asset.
        myIntent.putExtra(HelpActivity.INTENT_HELP_TYPE, HelpActivity.INTENT_HELP_DEVICE);
        startActivity(myIntent);
    }
    
    public Device getDevice()
    {
        return device;
    }
    
    public boolean isDemoMode()
    {
        return demoMode;
    }
    
    public void goBack()
    {
        // A set dialogWaitSending means a forced send is already pending, so further calls are
        // ignored.
        if(dialogWaitSending == null)
        {
            // Device not completely sync and not actually sending device ?
            if((device != null) && (device.getChangeTime() != 0))
            {
                // Try to force a device update
                Log.v("synlg-acc", "DeviceDetailsActivity:goBack() Device is not updated. Force update ...");
                // A non-zero change time counts as changes not yet synchronised; the manager is
                // told to push the configuration now, and the wait dialog covers the screen
                // meanwhile.
                MainApplication.deviceManager.forceDeviceConfigurationUpdate();
                
                // Force wait when sending device configuration
                dialogWaitSending  = new WaitSendingDialog(this);
                dialogWaitSending.show();
                
                // Stop trying after FORCE_WAIT_SLEEP ms
                deviceDetailsActivityHandler.postDelayed(new Runnable()
                {           
                    @Override
                    public void run() 
                    {
                        Log.v("synlg-acc", "DeviceDetailsActivity:goBack() Checking if force update is still running ...");

                        // Finishes only if the wait dialog is still recorded; dismissDialogs in
                        // onStop clears it and so cancels this fallback. Example: back is pressed
                        // with pending changes, and if nothing clears the dialog within 5000 ms
                        // the activity is finished here.
                        if(dialogWaitSending != null)
                        {
                            Log.v("synlg-acc", "DeviceDetailsActivity:goBack() Yes. Force update is taking too long. Abort !");
                            finishActivity();
                        }
                    }
                }, FORCE_WAIT_SLEEP);
            }
            else
            {
                // No device, or a zero change time: nothing is pending, so the activity closes at
                // once.
                finishActivity();
            }
        }
    }
    
    public void finishActivity()
    {
        finish();
    }
    
    private void dismissDialogs()
    {
        if(dialogWaitSending != null)
        {
            dialogWaitSending.dismiss();
            dialogWaitSending = null;
        }
        
        if(dialogDeviceError != null)
        {
            dialogDeviceError.dismiss();
            dialogDeviceError = null;
        }
    }
    
    // -------------------------------------------------------------------------
    // Handler
    // -------------------------------------------------------------------------
    private DeviceDetailsActivityHandler deviceDetailsActivityHandler = new DeviceDetailsActivityHandler(this);
        
    /**
     * Created by the activity's field initializer, so it is bound to the thread that constructs
     * the activity, the main thread, and device messages are handled there. Holding the activity
     * only weakly keeps queued messages from keeping it alive; once it is collected such messages
     * are dropped.
     */
    public static class DeviceDetailsActivityHandler extends Handler
    {
        public static final int MSG_DEVICE_CHANGED = 1;
        public static final int MSG_DEVICE_SENT = 2;
        
        private final WeakReference<DeviceDetailsActivity> wrDeviceDetailsActivity;
         
        public DeviceDetailsActivityHandler(DeviceDetailsActivity deviceDetailsActivity)
        {
            this.wrDeviceDetailsActivity = new WeakReference<DeviceDetailsActivity>(deviceDetailsActivity);
        }
         
        @Override
        public void handleMessage(Message msg)
        {
            DeviceDetailsActivity deviceDetailsActivity = wrDeviceDetailsActivity.get();

            if(deviceDetailsActivity != null)
            {
                switch(msg.what)
                {
                    case MSG_DEVICE_CHANGED:
                        // msg.obj carries the device that was passed to the listener callback.
                        Device refreshedDevice = (Device)msg.obj;                       
                        deviceDetailsActivity.refreshDevice(refreshedDevice);
                        break;
                        
                    case MSG_DEVICE_SENT:
                        Device sentDevice = (Device)msg.obj;                       
                        deviceDetailsActivity.sentDevice(sentDevice);
                        break;
                }
            }
        }
    }
}
