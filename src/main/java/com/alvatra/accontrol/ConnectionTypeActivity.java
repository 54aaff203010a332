/*
 * Launch screen that picks a connection target (inside, outside or demo) from the stored user
 * settings. It checks the network, then builds a ConnectionManager, or a FakeConnectionManager
 * when there is no address or port, plus a DeviceManager. It publishes both through static
 * MainApplication fields and shows a connecting dialog. Manager callbacks only post messages to a
 * Handler, which does the UI work on the looper of the thread that built the activity. On a
 * successful scan it opens device details or the device grid; on errors it shows a dialog and
 * tears the managers down.
 */
package com.alvatra.accontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvatra.accontrol.connection.ConnectionManager;
import com.alvatra.accontrol.connection.FakeConnectionManager;
import com.alvatra.accontrol.device.Device;
import com.alvatra.accontrol.device.DeviceManager;
import com.alvatra.accontrol.fragments.ConnectingDialog;
import com.alvatra.accontrol.fragments.ConnectionFailedDialog;
import com.alvatra.accontrol.fragments.GateBusyErrorDialog;
import com.alvatra.accontrol.fragments.NoNetworkDialog;
import com.alvatra.accontrol.fragments.NoSettingsDialog;
import com.alvatra.accontrol.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ConnectionTypeActivity extends FragmentActivity
	implements 	DeviceManager.DeviceManagerListener,ConnectionManager.ConnectionManagerListener {

	// dialogs ...
	private ConnectingDialog dialogConnecting = null;
	/**
	 * Each dialog field is non-null only while that dialog is shown; dismissDialogs closes every
	 * one and resets it to null.
	 */
	private ConnectionFailedDialog dialogConnectionFailed = null;
	private GateBusyErrorDialog dialogGateBusyError = null;
	private NoNetworkDialog dialogNoNetwork = null;
	private NoSettingsDialog dialogNoSettings = null;
	// connection parameters ...
	private String connectionIpAddress = "";
	/**
	 * An empty address or a port of 0 makes startDeviceManager fall back to the
	 * FakeConnectionManager; the demo button sets both on purpose.
	 */
	private int connectionPortNumber = 0;
	/**
	 * Passed to the ConnectionManager constructor; set true only by the inside button.
	 */
	private boolean internalConnection = false;
	private boolean demoMode = false;
	// handler ...
	private ConnectionTypeActivityHandler connectionTypeActivityHandler = new ConnectionTypeActivityHandler(this);
	
	/* Application version string ...
	 */
	public String getVersionInfo() {
		// Builds "v" plus versionName, e.g. versionName "1.2" gives "v1.2"; if the package lookup
		// fails the result is "v???".
		String strVersion = "v";
		try {
		    PackageInfo packageInfo = getApplicationContext()
		        .getPackageManager()
		        .getPackageInfo(getApplicationContext().getPackageName(), 0);
			strVersion += packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			strVersion += "???";
		}
		return strVersion;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("synlg-acc", "ConnectionTypeActivity:onCreate()");
		super.onCreate(savedInstanceState);
		Utils.setFullscreen(this);
		// The layout is inflated before findViewById below can find the version text.
		// MainApplication.userSettings is created here, which onClickConnect reads on every
		// connect click.
		setContentView(R.layout.activity_connection_type);
		// set app wide fonts ...
		MainApplication.fontsRobotoBoldCondensed = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		// get user settings ...
		MainApplication.userSettings = new UserSettings(this);
		// set version text ...
		TextView version = (TextView)findViewById(R.id.connectiontype_textview_version);
		version.setText(getVersionInfo());
	}
	
	@Override
	public void onResume() {
		Log.v("synlg-acc", "ConnectionTypeActivity:onResume()");
		super.onResume();
		// Returning to this screen releases any manager and listener registrations left from an
		// earlier connect.
		stopDeviceManager();
	}

	@Override
	protected void onStop() {
		Log.v("synlg-acc", "ConnectionTypeActivity:onStop()");		
		super.onStop();
		
		// Dialogs are closed whenever the activity stops; they are created again on demand.
		dismissDialogs();
		
		// The manager is stopped here only when the activity is finishing. Otherwise
		// MainApplication.deviceManager stays set while the device screens run, and onResume stops
		// it when the user comes back.
		if(isFinishing()) {
			Log.v("synlg-acc", "ConnectionTypeActivity:onStop() Finishing activity ...");
			stopDeviceManager();
		}		
	}
	
	/* DeviceManager/ConnectionManager callbacks
	 */
	@Override
	public void onDevicesScanned() {
		Log.v("synlg-acc", "ConnectionTypeActivity:onDevicesScanned()");
		// Only posts a message; showing the next screen is done in handleMessage.
		Message msg = connectionTypeActivityHandler.obtainMessage();
		msg.what = ConnectionTypeActivityHandler.MSG_SCANNING_OK;
		connectionTypeActivityHandler.sendMessage(msg);
	}
	
	@Override
	public void onDevicesUpdated() {
	}

	@Override
	public void connectionEstablished() {
		Log.v("synlg-acc", "ConnectionTypeActivity:onConnectionEstablished()");
	}

	@Override
	public void onConnectionClosed() {
		Log.v("synlg-acc", "ConnectionTypeActivity:onConnectionClosed()");
	}

	@Override
	public void onConnectionError(byte errorCode) {
		Log.v("synlg-acc", "ConnectionTypeActivity:onConnectionError()");
		// The errorCode value is ignored; every connection error maps to the same
		// MSG_CONNECTING_ERROR.
		Message msg = connectionTypeActivityHandler.obtainMessage();
		msg.what = ConnectionTypeActivityHandler.MSG_CONNECTING_ERROR;
		connectionTypeActivityHandler.sendMessage(msg);
	}

	@Override
	public void onGateBusyError() {
		Log.v("synlg-acc", "ConnectionTypeActivity:onGateBusyError()");
		Message msg = connectionTypeActivityHandler.obtainMessage();
		msg.what = ConnectionTypeActivityHandler.MSG_GATE_BUSY_ERROR;
		connectionTypeActivityHandler.sendMessage(msg);
	}

	/* Button handlers ...
	 */
	public void onClickConnect(View view) {
		
		// For inside and outside, the network is checked before the settings are read. An empty
		// address or zero port shows the settings dialog and no connection starts.
		if(view.getId() == R.id.connectiontype_button_connection_in)
		{
			Log.v("synlg-acc", "ConnectionTypeActivity:onClickConnect() Connect to inside ...");
			
			if(!checkConnectionStatus()) {
				showNoNetworkDialog();
				return;
			}
			
			connectionIpAddress = MainApplication.userSettings.getIpAddressIn();
			connectionPortNumber = MainApplication.userSettings.getPortIn();
			internalConnection = true;
			demoMode = false;
			
			if((connectionIpAddress.length() == 0) || (connectionPortNumber == 0)) {
				showNoSettingsDialog();
				return;
			}
		} else
		if(view.getId() == R.id.connectiontype_button_connection_out)
		{
			Log.v("synlg-acc", "ConnectionTypeActivity:onClickConnect() Connect to outside ...");
			
			if(!checkConnectionStatus()) {
				showNoNetworkDialog();
				return;
			}
			
			connectionIpAddress = MainApplication.userSettings.getIpAddressOut();
			connectionPortNumber = MainApplication.userSettings.getPortOut();
			internalConnection = false;			
			demoMode = false;
			
			if((connectionIpAddress.length() == 0) || (connectionPortNumber == 0)) {
				showNoSettingsDialog();
				return;
			}			
		} else			
		if(view.getId() == R.id.connectiontype_button_demo)
		{
			Log.v("synlg-acc", "ConnectionTypeActivity:onClickConnect() Demo mode ...");
			// Clearing the address and port makes startDeviceManager choose FakeConnectionManager.
			connectionIpAddress = "";
			connectionPortNumber = 0;
			demoMode = true;
		}

		// Reached by every branch that did not return early, using the fields just set.
		beginConnecting();
	}

	public void onClickOptions(View view)
	{
		Log.v("synlg-acc", "ConnectionTypeActivity:onClickOptions()");
		// Open dialogs are closed before leaving for the options screen.
		dismissDialogs();
		Intent myIntent = new Intent(this, OptionsActivity.class);
		startActivity(myIntent);
	}
	
	public void onClickLogo(View view) {
		Log.v("synlg-acc", "ConnectionTypeActivity:onClickLogo()");
		dismissDialogs();
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		String url = null;
		// Each logo button maps to its own link string resource, opened with an ACTION_VIEW
		// intent.
		if (view.getId() == R.id.connectiontype_button_lg){
			url = getString(R.string.url_button_lg);
		} else if (view.getId() == R.id.connectiontype_button_synergy){
			url = getString(R.string.url_button_synergy);
		}
		intent.setData(Uri.parse(url)); 
		startActivity(intent);
	}

	/* Button listeners for connection failed dialog ...
	 */
	public void onConnectionFailedRefresh() {
		// A retry reuses the address, port and flags stored by the last onClickConnect.
		dismissDialogs();
		beginConnecting();
	}
	public void onConnectionCancel() {
		dismissDialogs();
		// Closes the connecting dialog and stops the manager that beginConnecting started.
		stopDeviceManager();
	}
	
	/* Check network connection ...
	 */
	private boolean checkConnectionStatus() {
		// The result is true only when an active network exists and reports itself connected.
		boolean result = false;
		ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if(activeNetwork != null) {
			if(activeNetwork.isConnected()) {
				result = true;
			}
		}
		return result;
	}
		
	private void beginConnecting() {
		Log.v("synlg-acc", "ConnectionTypeActivity:beginConnecting()");
		// The manager starts before the dialog exists. Its callbacks arrive as queued handler
		// messages, so handling normally comes after this method has shown the dialog.
		startDeviceManager(connectionIpAddress, connectionPortNumber);
		dialogConnecting = new ConnectingDialog(this);
		// Cancel on the connecting dialog runs onConnectionCancel.
		Button buttonCancel = (Button)dialogConnecting.findViewById(R.id.dialog_connecting_button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onConnectionCancel();
			}
		});
		dialogConnecting.show();
	}
	
	private void showConnectionFailedDialog() {
		dialogConnectionFailed = new ConnectionFailedDialog(this);
		Button buttonOK = (Button)dialogConnectionFailed.findViewById(R.id.dialog_connection_failed_button_ok);
		buttonOK.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismissDialogs();
			}
		});
		dialogConnectionFailed.show();
	}
	
	private void showGateBusyDialog() {
		dialogGateBusyError = new GateBusyErrorDialog(this);
		Button buttonOK = (Button)dialogGateBusyError.findViewById(R.id.dialog_gatebusy_button_ok);
		buttonOK.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismissDialogs();
			}
		});
		dialogGateBusyError.show();
	}
	
	private void showNoNetworkDialog() {
		dialogNoNetwork = new NoNetworkDialog(this);
		Button buttonEnable = (Button)dialogNoNetwork.findViewById(R.id.dialog_nonetwork_button_enable);
		Button buttonCancel = (Button)dialogNoNetwork.findViewById(R.id.dialog_nonetwork_button_cancel);
		buttonEnable.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismissDialogs();
                // Sends the user to the system wireless settings screen.
                startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}		
		});
		buttonCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismissDialogs();
			}		
		});
		dialogNoNetwork.show();
	}
	
	private void showNoSettingsDialog() {
		dialogNoSettings = new NoSettingsDialog(this);
		Button buttonYes = (Button)dialogNoSettings.findViewById(R.id.dialog_nosettings_button_yes);
		Button buttonNo = (Button)dialogNoSettings.findViewById(R.id.dialog_nosettings_button_no);
		// Keeps the activity for the listener below, where this would mean the listener itself.
		ConnectionTypeActivity activity = this;
		buttonYes.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismissDialogs();
                startActivity(new Intent(activity, OptionsActivity.class));
			}		
		});
		buttonNo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismissDialogs();
			}		
		});
		dialogNoSettings.show();
	}
		
	private void showDeviceGrid() {
		Log.v("synlg-acc", "ConnectionTypeActivity:showDeviceGrid()");
		// Closes the connecting dialog before navigating.
		dismissDialogs();
		if(MainApplication.deviceManager!=null){
			List<Device> deviceArr =  MainApplication.deviceManager.getDevices();
			// With exactly one device the details screen opens directly with its number; with zero
			// or several devices the grid opens. A null single entry opens nothing.
			if(deviceArr.size()==1){
				Device oneDevice = deviceArr.get(0);
				if(oneDevice!=null){
					Intent myIntent = new Intent(this,DeviceDetailsActivity.class);
					myIntent.putExtra("device_number", oneDevice.getNumber());
					// The details and grid screens learn through this extra whether the demo path
					// was taken.
					myIntent.putExtra("demo", demoMode);
					startActivity(myIntent);
				}				
			}else{
				Intent myIntent = new Intent(this,DeviceGridActivity.class);
				myIntent.putExtra("demo", demoMode);
				startActivity(myIntent);
			}
		}
	}
	
	private void startDeviceManager(String ipAddress, int port) {
		Log.v("synlg-acc", "ConnectionTypeActivity:startDeviceManager() ipAddress=" + ipAddress + " port=" + port);
		ConnectionManager connectionManager;
		// A real connection is used only for a non-empty address and a positive port.
		if( (ipAddress.length() > 0) && (port > 0)) {
			connectionManager = new ConnectionManager(ipAddress, port, internalConnection);
		}else {
			connectionManager = new FakeConnectionManager();
		}
		// Both managers are shared through static fields so later screens can reach the same
		// instances.
		MainApplication.connectionManager = connectionManager;
		DeviceManager deviceManager = new DeviceManager(connectionManager);
		MainApplication.deviceManager = deviceManager;
		// Listeners are registered before startManager so callbacks from the start are received.
		connectionManager.addConnectionManagerListener(this);
		deviceManager.addDeviceManagerListener(this);
		deviceManager.startManager();
	}
	
	private void stopDeviceManager() {
		Log.v("synlg-acc", "ConnectionTypeActivity:stopDeviceManager()");
		// Guarded by deviceManager only, so repeat calls do nothing.
		// MainApplication.connectionManager is not reset to null.
		if(MainApplication.deviceManager != null) {
			MainApplication.connectionManager.removeConnectionManagerListener(this);
			MainApplication.deviceManager.removeDeviceManagerListener(this);
			MainApplication.deviceManager.stopManager();
			MainApplication.deviceManager = null;
		}	
	}
		
	private void dismissDialogs() {
		// Every dialog is dismissed and nulled; calling this again when nothing is open does
		// nothing.
		if(dialogConnecting != null) {
			dialogConnecting.dismiss();
			dialogConnecting = null;
		}
		if(dialogConnectionFailed != null) {
			dialogConnectionFailed.dismiss();
			dialogConnectionFailed = null;
		}
		if(dialogGateBusyError != null) {
			dialogGateBusyError.dismiss();
			dialogGateBusyError = null;
		}
		if(dialogNoNetwork != null) {
			dialogNoNetwork.dismiss();
			dialogNoNetwork = null;
		}
		if(dialogNoSettings != null) {
			dialogNoSettings.dismiss();
			dialogNoSettings = null;
		}
	}
	
	
	/* Handler class 
	 */
    public static class ConnectionTypeActivityHandler extends Handler
    {   
    	/**
    	 * Message codes for handleMessage; codes 2 and 3 share one branch.
    	 */
    	public static final int MSG_SCANNING_OK = 1; 
    	public static final int MSG_SCANNING_ERROR = 2; 
    	public static final int MSG_CONNECTING_ERROR = 3; 
    	public static final int MSG_GATE_BUSY_ERROR = 4; 
    	
    	/**
    	 * A weak reference lets the activity be collected while messages are pending; such
    	 * messages are then ignored.
    	 */
    	private final WeakReference<ConnectionTypeActivity> wrConnectionTypeActivity; 
    	  
    	public ConnectionTypeActivityHandler(ConnectionTypeActivity connectionTypeActivity) {
    		wrConnectionTypeActivity = new WeakReference<ConnectionTypeActivity>(connectionTypeActivity); 
		}
    	
    	@Override
    	public void handleMessage(Message msg)
    	{
    		ConnectionTypeActivity connectionTypeActivity = wrConnectionTypeActivity.get();
    		if(connectionTypeActivity != null) {
	    		switch(msg.what) {
	    		case MSG_SCANNING_OK:
	    			connectionTypeActivity.dismissDialogs();
	    			connectionTypeActivity.showDeviceGrid();
	    			break;
	    		case MSG_CONNECTING_ERROR:
	    		case MSG_SCANNING_ERROR:	    		
	    			// The failed dialog is shown before the manager is stopped. Its refresh action
	    			// calls beginConnecting, which builds a fresh manager.
	    			connectionTypeActivity.dismissDialogs();
	    			connectionTypeActivity.showConnectionFailedDialog();
	    			connectionTypeActivity.stopDeviceManager();
	    			break;
	    		case MSG_GATE_BUSY_ERROR:
	    			// The connecting dialog stays open and the manager keeps running here. The OK
	    			// button's dismissDialogs closes both dialogs.
	    			connectionTypeActivity.showGateBusyDialog();
	    			break;
	    		}
    		}
    	}		
    }	
}
