/*
 * Lets the user edit connection settings (inside and outside address and port, a communication
 * password) and per-device names, and detect the devices behind the gate. Each validated edit goes
 * straight into the shared MainApplication.userSettings, and a clone taken in onCreate serves two
 * purposes: it supplies the fallback for rejected values, and it is the state Cancel restores.
 * Save persists the live object. Detection tries the inside address first and, after a delay, the
 * outside one. Manager callbacks are forwarded as messages to a handler, which drives the dialogs
 * and the device list and calls stopDeviceManager to release the managers.
 */
package com.alvatra.accontrol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alvatra.accontrol.adapters.DeviceGridAdapter;
import com.alvatra.accontrol.billing.BillingActivity;
import com.alvatra.accontrol.connection.ConnectionManager;
import com.alvatra.accontrol.device.Device;
import com.alvatra.accontrol.device.DeviceManager;
import com.alvatra.accontrol.fragments.ConnectingDialog;
import com.alvatra.accontrol.fragments.ConnectionFailedDialog;
import com.alvatra.accontrol.fragments.DeviceLimitDialog;
import com.alvatra.accontrol.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the preferences menu.
 */
public class OptionsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
    ConnectionManager.ConnectionManagerListener, DeviceManager.DeviceManagerListener {

  /**
   * Detection phases: the inside address and port are tried first, and the outside ones only after
   * the inside attempt reports an error.
   */
  private static final int DETECT_INSIDE = 1;
  private static final int DETECT_OUTSIDE = 2;
  /**
   * Delay in milliseconds between a failed inside attempt and the start of the outside attempt.
   */
  private static final int DETECT_PHASE_SLEEP = 5000;

  /**
   * Phase of the most recent detectDevices call; handleMessage reads it to choose between retrying
   * outside and showing the failure dialog.
   */
  private int detectPhase = DETECT_INSIDE;
  /**
   * Snapshot of the settings taken in onCreate; rejected edits fall back to its values and
   * cancelOptions restores from it.
   */
  private UserSettings oldSettings = null;
  private ConnectionManager connectionManager = null;
  private DeviceManager deviceManager = null;

  /**
   * Set by detectDevices only when it is asked to show the dialog, and cleared by dismissDialogs.
   */
  ConnectingDialog dialogConnecting = null;
  private ConnectionFailedDialog dialogConnectionFailed = null;
  private DeviceLimitDialog dialogDeviceLimit = null;
  private OptionsActivityHandler optionsActivityHandler = new OptionsActivityHandler(this);

  /**
   * Runs the UI reactions to scan and connection events on the handler's thread. It holds the
   * activity only weakly, so a message delivered after the activity is gone is dropped at the null
   * check.
   */
  public static class OptionsActivityHandler extends Handler {

    public final static int MSG_SCANNING_OK = 1;
    public final static int MSG_SCANNING_ERROR = 2;
    /**
     * Scanning and connecting errors share one path in handleMessage.
     */
    public final static int MSG_CONNECTING_ERROR = 3;

    private final WeakReference<OptionsActivity> wrOptionsActivity;

    public OptionsActivityHandler(OptionsActivity optionsActivity) {
      wrOptionsActivity = new WeakReference<OptionsActivity>(optionsActivity);
    }

    @Override
    public void handleMessage(Message msg) {

      final OptionsActivity optionsActivity = wrOptionsActivity.get();
      if (optionsActivity == null) {
        return;
      }

      switch (msg.what) {
      case MSG_SCANNING_OK:

        // Dismissing first clears dialogConnecting, so no outside retry can start after a
        // successful scan.
        optionsActivity.dismissDialogs();
        optionsActivity.refreshDevicesList();

        break;
      case MSG_SCANNING_ERROR:
      case MSG_CONNECTING_ERROR:

        // Example: the inside scan fails while detectPhase is 1, so the managers are stopped and
        // the outside attempt is scheduled 5000 ms later. A second failure, now in phase 2, ends
        // with the failure dialog.
        if (optionsActivity.detectPhase == DETECT_INSIDE) {
          Log.v("synlg-acc",
              "OptionsActivityHandler:handleMessage() Detecting INSIDE failed. Continue OUTSIDE in a few seconds ...");
          // Must run before postDelayed, because stopDeviceManager clears every message and
          // callback on this handler and would also drop the retry if it were posted first.
          optionsActivity.stopDeviceManager();
          this.postDelayed(new Runnable() {
            public void run() {
              // Check if dialogConnecting is still present before detecting outside ...
              if (optionsActivity.dialogConnecting != null) {
                // Passes false because the connecting dialog from the inside attempt is still
                // showing.
                optionsActivity.detectDevices(DETECT_OUTSIDE, false);
              }
            }
          }, DETECT_PHASE_SLEEP);
        } else {
          Log.v("synlg-acc",
              "OptionsActivityHandler:handleMessage() Detecting INSIDE and OUTSIDE failed ...");
          // Dialogs are dismissed before the failure dialog is created, since dismissDialogs would
          // also close that one.
          optionsActivity.dismissDialogs();
          optionsActivity.showConnectionFailedDialog();
          optionsActivity.stopDeviceManager();
        }

        break;
      }
    }
  }

  /**
   * Performs initial presets and sets main view for this activity.
   * 
   * @param savedInstanceState
   *          If the activity is being re-initialized after previously being shut down then this
   *          Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
   *          Otherwise it is null.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.v("synlg-acc", "OptionsActivity:onCreate()");

    Utils.setFullscreen(this);

    super.onCreate(savedInstanceState);

    // The snapshot must exist before setView, which registers the change listener and then fills
    // the preferences; any change that fill triggers reaches onSharedPreferenceChanged, which
    // reads oldSettings.
    oldSettings = MainApplication.userSettings.clone();
    this.setView();
  }

  /**
   * Called when the activity is stopped. Dismisses all dialogs and stops device manager.
   */
  @Override
  public void onStop() {
    Log.v("synlg-acc", "OptionsActivity:onStop()");
    super.onStop();

    dismissDialogs();
    // Leaving the screen also cancels any scan in progress, with its pending outside retry.
    this.stopDeviceManager();
  }

  /**
   * Called when user changes any setting on this activity. Checks validity of settings and notifies
   * user about it.
   * 
   * @param sp
   *          The shared preferences for this application.
   * @param key
   *          Identifies preference that has been changed.
   */
  public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
    // Each branch validates the new value and either copies it into the live settings or, when
    // restore is set, writes the snapshot value back to the preferences, the edit field and the
    // settings.
    boolean restore = false;
    String value;
    String oldValue;
    SharedPreferences.Editor prefEditor;
    EditTextPreference preference;
    
    // The inside address is required, so an empty value is rejected as well as a malformed one.
    if (key.equals("ipaddressin")) {
      value = sp.getString(key, "");
      // The fallback is the value from when the screen opened, not the last accepted one. If the
      // screen opened with A and a valid change to B is followed by an invalid entry, the field
      // reverts to A, not B.
      oldValue = oldSettings.getIpAddressIn();
      if (value.length() == 0) {
        Toast.makeText(this, R.string.options_toast_required_ipaddress, Toast.LENGTH_LONG).show();
        restore = true;
      } else if (!Utils.isValidIpAddress(value)) {
        Toast.makeText(this, R.string.options_toast_invalid_ipaddress, Toast.LENGTH_LONG).show();
        restore = true;
      }

      if (restore) {
        prefEditor = sp.edit();
        prefEditor.putString("ipaddressin", oldValue);
        // When the old value differs from the rejected one, this commit changes the stored string
        // again, so this listener runs a second time for the same key with the restored value.
        prefEditor.commit();

        preference = (EditTextPreference) super.findPreference("ipaddressin");
        // Updating the edit field keeps the dialog text in step with the reverted preference.
        preference.setText(oldValue);

        MainApplication.userSettings.setIpAddressIn(oldValue);
      } else {
        MainApplication.userSettings.setIpAddressIn(value);
      }

    } else if (key.equals("ipaddressout")) {
      value = sp.getString(key, "");
      oldValue = oldSettings.getIpAddressOut();
      // The outside address is optional: an empty value is accepted, and any other value must be a
      // valid IP address or host name.
      if (value.length() > 0 && !Utils.isValidIpAddress(value) && !Utils.isValidFqdnAddress(value)) {
        Toast.makeText(this, R.string.options_toast_invalid_ipaddress, Toast.LENGTH_LONG).show();
        restore = true;
      }

      if (restore) {
        prefEditor = sp.edit();
        prefEditor.putString("ipaddressout", oldValue);
        prefEditor.commit();

        preference = (EditTextPreference) super.findPreference("ipaddressout");
        preference.setText(oldValue);

        MainApplication.userSettings.setIpAddressOut(oldValue);
      } else {
        MainApplication.userSettings.setIpAddressOut(value);
      }

    } else if (key.equals("portin")) {
      value = sp.getString(key, "");
      // Ports are strings in the preferences but ints in the settings, hence String.valueOf on
      // restore and str2int on accept.
      int oldPortValue = oldSettings.getPortIn();
      if (value.length() == 0) {
        Toast.makeText(this, R.string.options_toast_required_port, Toast.LENGTH_LONG).show();
        restore = true;
      } else if (!Utils.isValidPort(value)) {
        Toast.makeText(this, R.string.options_toast_invalid_port, Toast.LENGTH_LONG).show();
        restore = true;
      }

      if (restore) {
        prefEditor = sp.edit();
        prefEditor.putString("portin", String.valueOf(oldPortValue));
        prefEditor.commit();

        preference = (EditTextPreference) super.findPreference("portin");
        preference.setText(String.valueOf(oldPortValue));

        MainApplication.userSettings.setPortIn(oldPortValue);
      } else {
        MainApplication.userSettings.setPortIn(Utils.str2int(value));
      }
      
    } else if (key.equals("portout")) {
      value = sp.getString(key, "");
      int oldPortValue = oldSettings.getPortOut();
      // The outside port is optional; only a non-empty invalid value is rejected.
      if (value.length() > 0 && !Utils.isValidPort(value)) {
        Toast.makeText(this, R.string.options_toast_invalid_port, Toast.LENGTH_LONG).show();
        restore = true;
      }

      if (restore) {
        prefEditor = sp.edit();
        prefEditor.putString("portout", String.valueOf(oldPortValue));
        prefEditor.commit();

        preference = (EditTextPreference) super.findPreference("portout");
        preference.setText(String.valueOf(oldPortValue));

        MainApplication.userSettings.setPortOut(oldPortValue);
      } else {
        MainApplication.userSettings.setPortOut(Utils.str2int(value));
      }
      
    } else if (key.equals("compwd")) {
      String oldPwdValue;
      value = sp.getString(key, "");
      oldPwdValue = oldSettings.getComPwd();
      
      // A password longer than 10 characters is rejected; for example, an 11-character entry
      // reverts to the snapshot value.
      if (value.length() > 10) {
        Toast.makeText(this, R.string.options_toast_invalid_password, Toast.LENGTH_LONG).show();
        restore = true;
      }

      if (restore) {
        prefEditor = sp.edit();
        prefEditor.putString("compwd", String.valueOf(oldPwdValue));
        prefEditor.commit();

        preference = (EditTextPreference) super.findPreference("compwd");
        preference.setText(String.valueOf(oldPwdValue));

        MainApplication.userSettings.setComPwd(oldPwdValue);
      } else {
        MainApplication.userSettings.setComPwd(value);
        // If communication password is zero-length - we do not use it:
        MainApplication.userSettings.setUseComPwd(value.length() > 0);
      }
      
      
    } else {
      // Any other key is a device name preference whose key is the device number string set in
      // fillFromSettings. Byte.parseByte turns it back into the number, and the title shows the
      // new name.
      value = sp.getString(key, "");
      preference = (EditTextPreference) super.findPreference(key);
      preference.setTitle(value);
      MainApplication.userSettings.setDeviceName(Byte.parseByte(key), value);
    }
  }

  /**
   * Listener for DeviceManager. Called if devices are scanned.
   */
  public void onDevicesScanned() {
    Log.v("synlg-acc", "OptionsActivity:onDevicesScanned()");

    // Forwarded through the handler, so the dialog and list updates run on the handler's thread
    // rather than inside the manager's callback.
    Message msg = this.optionsActivityHandler.obtainMessage();
    msg.what = OptionsActivityHandler.MSG_SCANNING_OK;
    this.optionsActivityHandler.sendMessage(msg);
  }

  /**
   * Listener for DeviceManager. Called if device states are updated. (No implementation needed)
   */
  public void onDevicesUpdated() {
  }

  /**
   * Listener for ConnectionManager. Called if connection is established.
   */
  public void connectionEstablished() {
    Log.v("synlg-acc", "OptionsActivity:onConnectionEstablished()");
  }

  /**
   * Listener for ConnectionManager. Called if connection is closed.
   */
  public void onConnectionClosed() {
    Log.v("synlg-acc", "OptionsActivity:onConnectionClosed()");
  }

  /**
   * Listener for ConnectionManager. Called if the gate device is busy.
   */
  public void onGateBusyError() {
    Log.v("synlg-acc", "OptionsActivity:onGateBusyError()");

    // A busy gate is handled like a connection error, so it also leads to the outside retry or the
    // failure dialog.
    Message msg = this.optionsActivityHandler.obtainMessage();
    msg.what = OptionsActivityHandler.MSG_CONNECTING_ERROR;
    this.optionsActivityHandler.sendMessage(msg);
  }

  /**
   * Listener for ConnectionManager. Called on connection error.
   */
  public void onConnectionError(byte errorCode) {
    Log.v("synlg-acc", "OptionsActivity:onConnectionError()");

    Message msg = this.optionsActivityHandler.obtainMessage();
    msg.what = OptionsActivityHandler.MSG_CONNECTING_ERROR;
    this.optionsActivityHandler.sendMessage(msg);
  }

  /**
   * Called when user cancels devices detection.
   */
  public void onConnectionCancel() {
    Log.v("synlg-acc", "OptionsActivity:onConnectionCancel()");

    this.dismissDialogs();
    this.stopDeviceManager();
  }

  /**
   * Sets the main view of activity and associates the preference screen with this activity.
   */
  private void setView() {

    this.addPreferencesFromResource(R.xml.preferences);
    this.setContentView(R.layout.activity_options);

    // Initialize buttons from layout.
    Button buttonBack = (Button) findViewById(R.id.options_buton_back);
    Button buttonHelp = (Button) findViewById(R.id.options_button_help);

    buttonBack.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cancelOptions();
      }
    });

    buttonHelp.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showHelp();
      }
    });

    // Find scan devices preference and set click listener for it:
    Preference detectPreference = findPreference("detect");
    detectPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        // A tap starts the inside phase with the connecting dialog; returning false leaves the
        // click to the default preference handling.
        detectDevices(DETECT_INSIDE, true);
        return false;
      }
    });

    Button buttonSave = (Button) findViewById(R.id.options_button_save);
    Button buttonCancel = (Button) findViewById(R.id.options_button_cancel);

    buttonSave.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        saveOptions();
      }
    });
    buttonCancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cancelOptions();
      }
    });

    // Set listeners for preference change:
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    // Registered before fillFromSettings, so changes made while filling reach
    // onSharedPreferenceChanged; saveOptions and cancelOptions unregister it.
    sp.registerOnSharedPreferenceChangeListener(this);

    this.fillFromSettings();
  }

  /**
   * Shows the help activity with general help.
   */
  private void showHelp() {
    Intent myIntent = new Intent(this, HelpActivity.class);
    myIntent.putExtra(HelpActivity.INTENT_HELP_TYPE, HelpActivity.INTENT_HELP_OPTIONS);
    startActivity(myIntent);
  }

  /**
   * Displays user settings in the preference screen.
   */
  private void fillFromSettings() {
    EditTextPreference preferenceIpAddressIn = (EditTextPreference) super
        .findPreference("ipaddressin");
    EditTextPreference preferenceIpAddressOut = (EditTextPreference) super
        .findPreference("ipaddressout");
    EditTextPreference preferencePortIn = (EditTextPreference) super.findPreference("portin");
    EditTextPreference preferencePortOut = (EditTextPreference) super.findPreference("portout");
    EditTextPreference preferenceComPwd = (EditTextPreference) super.findPreference("compwd");

    // Fill-in the dialog:
    preferenceIpAddressIn.setText(MainApplication.userSettings.getIpAddressIn());
    preferenceIpAddressOut.setText(MainApplication.userSettings.getIpAddressOut());
    // Int settings become decimal strings for the text fields.
    preferencePortIn.setText(String.valueOf(MainApplication.userSettings.getPortIn()));
    preferencePortOut.setText(String.valueOf(MainApplication.userSettings.getPortOut()));
    preferenceComPwd.setText(String.valueOf(MainApplication.userSettings.getComPwd()));

    HashMap<String, String> devicesNamesMappingArr = MainApplication.userSettings
        .getDevicesNamesMapping();
    ArrayList<Map.Entry<String, String>> deviceNameMapping = new ArrayList<Map.Entry<String, String>>();
    for (Map.Entry<String, String> entry : devicesNamesMappingArr.entrySet()) {
      deviceNameMapping.add(entry);
    }
    // Keys are compared as strings, so numbers sort by characters, not by value: keys 2, 10 and 9
    // sort as 10, 2, 9.
    Collections.sort(deviceNameMapping, new DeviceMappingComparator());

    PreferenceCategory deviceListCategory = (PreferenceCategory) this.findPreference("devicelist");
    EditTextPreference p;
    String name;
    String deviceNumber;

    // The category is rebuilt on every call, so refreshing after a scan replaces the entries
    // instead of adding duplicates.
    deviceListCategory.removeAll();
    for (Map.Entry<String, String> entry : deviceNameMapping) {
      deviceNumber = entry.getKey();
      name = entry.getValue();

      p = new EditTextPreference(this);
      p.setTitle(name);
      // The device number string becomes the preference key, which onSharedPreferenceChanged
      // parses back with Byte.parseByte.
      p.setKey(deviceNumber);
      // The summary is the number as two uppercase hex digits: key 10 gives 0A, and a negative
      // byte such as -1 gives FF because Formatter adds 256 to negative Byte values.
      p.setSummary(String.format("%02X", Byte.valueOf(deviceNumber)));
      p.setText(name);
      deviceListCategory.addPreference(p);
    }
  }

  /**
   * Updates devices names from the detected devices and fills-in preferences.
   */
  private void refreshDevicesList() {
    // Does anything only while a manager from detectDevices is alive; after stopDeviceManager the
    // field is null and nothing is refreshed.
    if (this.deviceManager != null) {

      List<Device> devices = this.deviceManager.getDevices();
      if (devices != null) {

        // Items are read through the adapter, not from the list directly, so the mapping holds
        // exactly what the adapter exposes, and its liteVersionItemsLimited result decides the
        // dialog below.
        DeviceGridAdapter deviceGridAdapter = new DeviceGridAdapter(this, devices, false);
        HashMap<String, String> devicesNamesMappingArr = new HashMap<String, String>();
        Device d;
        String deviceName;

        for (int i = 0; i < deviceGridAdapter.getCount(); i++) {
          d = (Device) deviceGridAdapter.getItem(i);

          // get device name from settings:
          deviceName = MainApplication.userSettings.getDeviceName(d.getNumber());

          devicesNamesMappingArr.put(String.valueOf(d.getNumber()), deviceName);
        }

        // The whole mapping is replaced: devices missing from this scan lose their entries, and
        // found devices keep the names looked up by their number.
        MainApplication.userSettings.setDevicesNamesMapping(devicesNamesMappingArr);

        this.fillFromSettings();

        // The scan is complete, so the managers are released and any queued handler work is
        // dropped.
        this.stopDeviceManager();

        // If we find that there are too much devices - we display information to user:
        if (deviceGridAdapter.liteVersionItemsLimited() && !MainApplication.userSettings.isProVersion()) {
          this.dialogDeviceLimit = new DeviceLimitDialog(this);
          Button buttonBuy = (Button) this.dialogDeviceLimit
              .findViewById(R.id.dialog_devicelimit_button_buypro);
          Button buttonOK = (Button) this.dialogDeviceLimit
              .findViewById(R.id.dialog_devicelimit_button_ok);

          buttonBuy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              dismissDialogs();
              buyPROVersion();
            }
          });
          buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              dismissDialogs();
            }
          });

          this.dialogDeviceLimit.show();
        }
      }
    }
  }

  /**
   * Connects to the gate and detects installed devices.
   */
  final void detectDevices(int detectPhase, boolean showConnectingDialog) {
    // Any phase other than the two defined ones is ignored.
    if (detectPhase != DETECT_INSIDE && detectPhase != DETECT_OUTSIDE) {
      return;
    }

    String ipAddress = "";
    int portNumber = 0;
    boolean internalConnection = false;

    if (detectPhase == DETECT_INSIDE) {
      Log.v("synlg-acc", "OptionsActivity:detectDevices() Detect INSIDE ...");

      // If reading either preference throws, the exception is swallowed and the manager below is
      // still created with the initial address and port values.
      try {
        EditTextPreference ipAddressInPreference = (EditTextPreference) this
            .findPreference("ipaddressin");
        EditTextPreference portInPreference = (EditTextPreference) this.findPreference("portin");

        ipAddress = ipAddressInPreference.getText();
        portNumber = Utils.str2int(portInPreference.getText());
        internalConnection = true;
      } catch (Exception e) {
      }
    } else if (detectPhase == DETECT_OUTSIDE) {
      Log.v("synlg-acc", "OptionsActivity:detectDevices() Detect OUTSIDE ...");

      try {
        EditTextPreference ipAddressOutPreference = (EditTextPreference) this
            .findPreference("ipaddressout");
        EditTextPreference portOutPreference = (EditTextPreference) this.findPreference("portout");

        ipAddress = ipAddressOutPreference.getText();
        portNumber = Utils.str2int(portOutPreference.getText());
        internalConnection = false;
      } catch (Exception e) {
      }
    }

    // A fresh connection and device manager pair is built on every call; the handler stops the
    // previous pair before it schedules the outside phase.
    this.connectionManager = new ConnectionManager(ipAddress, portNumber, internalConnection);
    this.connectionManager.addConnectionManagerListener(this);
    this.deviceManager = new DeviceManager(this.connectionManager);
    this.deviceManager.addDeviceManagerListener(this);
    this.deviceManager.startManager();

    if (showConnectingDialog) {
      this.dialogConnecting = new ConnectingDialog(this);
      Button buttonCancel = (Button) this.dialogConnecting
          .findViewById(R.id.dialog_connecting_button_cancel);

      buttonCancel.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          onConnectionCancel();
        }
      });
      this.dialogConnecting.show();
    }

    // Set last; handleMessage compares it with DETECT_INSIDE to choose between retrying outside
    // and giving up.
    this.detectPhase = detectPhase;
  }

  /**
   * Shows dialog notifying user about connection error.
   */
  private void showConnectionFailedDialog() {
    // Kept in a field so dismissDialogs, called from the OK button or from onStop, can close it.
    this.dialogConnectionFailed = new ConnectionFailedDialog(this);
    Button buttonOK = (Button) this.dialogConnectionFailed
        .findViewById(R.id.dialog_connection_failed_button_ok);

    buttonOK.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dismissDialogs();
      }
    });
    this.dialogConnectionFailed.show();
  }

  /**
   * Starts activity to buy PRO version.
   */
  private void buyPROVersion() {
    Intent myIntent = new Intent(this, BillingActivity.class);
    myIntent.putExtra("product_sku", "synergy_pro");
    startActivity(myIntent);
  }

  /**
   * Stops device manager, if it is not null. Unregisters listeners from device manager and
   * connection manager.
   */
  private void stopDeviceManager() {
    // connectionManager is set together with deviceManager in detectDevices, so checking one
    // covers both; only deviceManager is reset to null.
    if (this.deviceManager != null) {
      this.connectionManager.removeConnectionManagerListener(this);
      this.deviceManager.removeDeviceManagerListener(this);
      this.deviceManager.stopManager();
      this.deviceManager = null;
    }
    // Queued messages and a pending outside retry go too, so they can't act on a later scan.
    this.optionsActivityHandler.removeCallbacksAndMessages(null);
  }

  /**
   * Called when Save button is pressed. Saves user settings and closes this activity.
   */
  public void saveOptions() {
    // Unregistered first so no preference change can alter the live settings while they are saved.
    PreferenceManager.getDefaultSharedPreferences(this)
        .unregisterOnSharedPreferenceChangeListener(this);

    try {
      // Any exception from saving is swallowed, and the activity closes either way.
      MainApplication.userSettings.saveSettings();
    } catch (Exception e) {
    }
    this.finish();
  }

  /**
   * Called when Cancel button is pressed. Closes this activity without saving preferences.
   */
  public void cancelOptions() {
    PreferenceManager.getDefaultSharedPreferences(this)
        .unregisterOnSharedPreferenceChangeListener(this);

    try {
      // Ensure that user settings object is restored to state before activity was opened:
      MainApplication.userSettings.setIpAddressIn(this.oldSettings.getIpAddressIn());
      MainApplication.userSettings.setIpAddressOut(this.oldSettings.getIpAddressOut());
      MainApplication.userSettings.setPortIn(this.oldSettings.getPortIn());
      MainApplication.userSettings.setPortOut(this.oldSettings.getPortOut());
      MainApplication.userSettings.setComPwd(this.oldSettings.getComPwd());
      MainApplication.userSettings.setUseComPwd(this.oldSettings.getUseComPwd());
      MainApplication.userSettings.setDevicesNamesMapping(this.oldSettings.getDevicesNamesMapping());
      
      MainApplication.userSettings.saveSettings();
    } catch (Exception e) {

    }
    this.finish();
  }

  /**
   * Dismiss all opened dialogs.
   */
  private void dismissDialogs() {
    // Each reference is nulled after dismissing, so a second call does nothing and a pending
    // outside retry finds no connecting dialog.
    if (this.dialogConnecting != null) {
      this.dialogConnecting.dismiss();
      this.dialogConnecting = null;
    }
    if (this.dialogConnectionFailed != null) {
      this.dialogConnectionFailed.dismiss();
      this.dialogConnectionFailed = null;
    }
    if (this.dialogDeviceLimit != null) {
      this.dialogDeviceLimit.dismiss();
      this.dialogDeviceLimit = null;
    }
  }

  /**
   * Orders device name entries by key using a case-insensitive string comparison. It takes Object
   * and casts, so it must only be given Map.Entry<String, String> values.
   */
  private class DeviceMappingComparator implements Comparator<Object> {

    public int compare(Object o1, Object o2) {
      @SuppressWarnings("unchecked")
      Map.Entry<String, String> entry1 = (Map.Entry<String, String>) o1;
      @SuppressWarnings("unchecked")
      Map.Entry<String, String> entry2 = (Map.Entry<String, String>) o2;

      return (entry1.getKey()).compareToIgnoreCase(entry2.getKey());
    }

  }

}
