/*
 * Displays every device held by the shared device manager in a grid and rebuilds the grid whenever
 * any device's state changes. onCreate only checks that a device manager exists and reads the demo
 * flag. Each onResume inflates the layout again, fills the grid and registers for device state
 * callbacks, which are removed in onStop. A state change arrives as a handler message that
 * rebuilds the grid adapter on the handler's thread; sent notifications are ignored. The demo flag
 * is only passed on to the adapter.
 */
package com.alvatra.accontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.alvatra.accontrol.adapters.DeviceGridAdapter;
import com.alvatra.accontrol.device.Device;
import com.alvatra.accontrol.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class DeviceGridActivity extends Activity implements Device.DeviceStateListener
{    
    public static final String INTENT_DEMO = "demo";
    
    private boolean demoMode = false;
    
    // -------------------------------------------------------------------------
    // Activity life event
    // -------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v("synlg-acc", "DeviceGridActivity:onCreate()");
        
        // Without a device manager the connection type screen is started and this activity's view
        // is never built.
        if(MainApplication.deviceManager == null)
        {            
            Intent intent = new Intent(this, ConnectionTypeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Remove activities from stack
            startActivity(intent);
        }
        else
        {
            Utils.setFullscreen(this);

            demoMode = getIntent().getBooleanExtra(INTENT_DEMO, false);
            Log.v("synlg-acc", "DeviceGridActivity:onCreate() demoMode="+demoMode);
        }
    }
    
    @Override
    public void onResume()
    {
        Log.v("synlg-acc", "DeviceGridActivity:onResume()");
        super.onResume();
        
        // The layout is inflated again on every resume, so the grid shows the manager's current
        // device list each time the screen returns.
        setView();
        
        // Listen to device changes (= device actively updated to the device)
        if(MainApplication.deviceManager != null)
        {
            MainApplication.deviceManager.addDeviceStateListener(this);
        }
    }
    
    @Override
    public void onStop()
    {
        Log.v("synlg-acc", "DeviceGridActivity:onStop()");
        super.onStop();
        
        if(MainApplication.deviceManager != null)
        {
            MainApplication.deviceManager.removeDeviceStateListener(this);
        }
    }

    // -------------------------------------------------------------------------
    // DeviceStateListener implementation
    // -------------------------------------------------------------------------
	@Override
	public void onDeviceStateChanged(Device device)
	{
		Log.v("synlg-acc", "DeviceGridActivity:onDeviceChanged()");
		
        // Any device change triggers a full rebuild, so no device is attached to the message.
        Message msg = deviceGridActivityHandler.obtainMessage();
        msg.what = DeviceGridActivityHandler.MSG_DEVICE_CHANGED;
        deviceGridActivityHandler.sendMessage(msg);
	}
	
	@Override
	public void onDeviceStateSent(Device device)
	{
		// Nothing to do
	}

	// -------------------------------------------------------------------------
    // UI
    // ------------------------------------------------------------------------- 
    private void setView()
    {
        setContentView(R.layout.activity_device_grid);
        
        Button buttonBack = (Button) findViewById(R.id.devicegrid_button_back);
        
        buttonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });
        
        fillDeviceGrid();
    }
    
    private void fillDeviceGrid()
    {
        if(MainApplication.deviceManager != null)
        {
            List<Device> deviceArr = MainApplication.deviceManager.getDevices();
            
            // No device title
            TextView noDevicesText = (TextView) findViewById(R.id.devicegrid_textview_no_devices);
            
            if(noDevicesText != null)
            {
                // An empty device list shows the no-devices text and hides it otherwise; the grid
                // still gets an adapter in both cases.
                noDevicesText.setVisibility((deviceArr.isEmpty()) ? View.VISIBLE : View.GONE);
            }
            
            // Device grid view
            GridView gridViewList = (GridView) findViewById(R.id.devicegrid_gridview_list);
            
            // A new adapter is built on each call instead of updating the previous one.
            DeviceGridAdapter deviceGridAdapter = new DeviceGridAdapter(this, deviceArr, demoMode);
            gridViewList.setAdapter(deviceGridAdapter);
        }
    }

    // -------------------------------------------------------------------------
    // Internal
    // -------------------------------------------------------------------------     
    private void goBack()
    {
        finish();
    }
    
    // -------------------------------------------------------------------------
    // Handler
    // -------------------------------------------------------------------------
    private DeviceGridActivityHandler deviceGridActivityHandler = new DeviceGridActivityHandler(this);
        
    /**
     * Bound to the thread that constructs the activity, so grid rebuilds triggered by callbacks
     * run there; the weak reference lets messages be dropped once the activity is gone.
     */
    public static class DeviceGridActivityHandler extends Handler
    {
        public static final int MSG_DEVICE_CHANGED = 1;
        
        private final WeakReference<DeviceGridActivity> wrDeviceGridActivity;
         
        public DeviceGridActivityHandler(DeviceGridActivity deviceGridActivity)
        {
            this.wrDeviceGridActivity = new WeakReference<DeviceGridActivity>(deviceGridActivity);
        }
         
        @Override
        public void handleMessage(Message msg)
        {
        	DeviceGridActivity deviceGridActivity = wrDeviceGridActivity.get();

            if(deviceGridActivity != null)
            {
                switch(msg.what)
                {
                    case MSG_DEVICE_CHANGED:
                    	deviceGridActivity.fillDeviceGrid();
                        break;
                }
            }
        }
    }
}
