package com.alvatra.accontrol.device;

import android.util.Log;

import com.alvatra.accontrol.connection.ConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Worker loop: connects, scans the device list once, then alternates sending pending edits and
 * polling devices until stopManager() clears isRunning, then disconnects.
 */
public class DeviceManager implements Runnable {

    private static final long BLOCK_SEND_DEVICES = 1500;    // Time (ms) after sendDevice(), in which no ordinary getDevice() is allowed
    private static final long WAIT_SEND_DEVICES = 500;      // Interval time (ms) between sending of new devices states
    private static final long WAIT_REFRESH_DEVICES = 5000;  // Interval time (ms) between refreshings of devices states
    private static final int WAIT_SLEEP = 100;              // Time (ms) of sleep between thread loop iterations

    private ConnectionManager connectionManager = null;
    private List<Device> devices = new ArrayList<Device>();     // Devices data
    private List<Device.DeviceStateListener> deviceStateListeners = new CopyOnWriteArrayList<Device.DeviceStateListener>();
    private List<DeviceManagerListener> deviceManagerListeners = new CopyOnWriteArrayList<DeviceManagerListener>();

    /**
     * Set true by startManager() before the worker thread starts. It is cleared by stopManager(),
     * by a failed connect or by a failed scan.
     */
    private volatile boolean isRunning = false;
    /**
     * Both start at 0, so the first loop iteration sends and refreshes at once.
     */
    private long timerUpdateDevice = 0;                         // Used for update timer
    private long timerRefreshDevices = 0;                       // Used for getDevice timer

    private AtomicBoolean forcedDeviceConfigurationUpdate;
    private long deviceUpdateInterval;

    public interface DeviceManagerListener {
        public void onDevicesScanned();                         // Called to notify, that all devices has been scanned and data can be collected
        public void onDevicesUpdated();                         // Called to notify, that all new devices states has been sent and updated
    }

    public DeviceManager(ConnectionManager _connectionManager) {
        connectionManager = _connectionManager;
        forcedDeviceConfigurationUpdate = new AtomicBoolean(false);
        // Read only here, so the interval stays fixed for the life of this manager.
        deviceUpdateInterval = connectionManager.getDeviceUpdateTime();
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    // Initialize the main thread
    public void startManager() {
        if (!isRunning) {
            isRunning = true;
            new Thread(this).start();
            Log.v("DeviceManager", "startManager() Thread started");
        }
    }

    /**
     * Only asks the loop to exit. The thread finishes any send or refresh in progress and one
     * sleep of WAIT_SLEEP, then disconnects.
     */
    public void stopManager() {
        isRunning = false;
        Log.v("DeviceManager", "stopManager() Thread stopped");
    }

    public void addDeviceManagerListener(DeviceManagerListener _deviceManagerListener) {
        this.deviceManagerListeners.add(_deviceManagerListener);
    }

    public void removeDeviceManagerListener(DeviceManagerListener _deviceManagerListener) {
        this.deviceManagerListeners.remove(_deviceManagerListener);
    }

    public void addDeviceStateListener(Device.DeviceStateListener _deviceStateListener) {
        this.deviceStateListeners.add(_deviceStateListener);
    }

    public void removeDeviceStateListener(Device.DeviceStateListener _deviceStateListener) {
        this.deviceStateListeners.remove(_deviceStateListener);
    }

    public Device getDeviceByNumber(int deviceNumber) {
        for(Device device : devices) {
            if(device.getNumber() == deviceNumber) {
                return device;
            }
        }

        return null;
    }

    private void notifyAboutScannedDevices() {
        for(DeviceManagerListener deviceManagerListener : deviceManagerListeners) {
            deviceManagerListener.onDevicesScanned();
        }
    }

    private void notifyAboutDeviceStateChanged(Device device) {
        for(Device.DeviceStateListener deviceStateListener : deviceStateListeners) {
            deviceStateListener.onDeviceStateChanged(device);
        }
    }

    private void notifyAboutDeviceStateSent(Device device) {
        for(Device.DeviceStateListener deviceStateListener : deviceStateListeners) {
            deviceStateListener.onDeviceStateSent(device);
        }
    }

    private void notifyAboutDevicesUpdateFinished() {
        for(DeviceManagerListener deviceManagerListener : deviceManagerListeners) {
            deviceManagerListener.onDevicesUpdated();
        }
    }

    /**
     * Replaces the whole device list with the connection manager's result. A null result returns
     * false, and run() then disconnects without entering the loop.
     */
    private boolean scanDevices() {
        if (!isRunning) {
            return false;
        }
        devices = connectionManager.getDevices();

        if (devices != null) {
            notifyAboutScannedDevices();
        } else {
            return false;
        }
        Log.i("DeviceManager", "scanDevices() Number of devices = " + devices.size());

        return true;
    }

    public List<Device> getDevices() {
        return devices;
    }

    /**
     * Sets a flag read by the worker thread. It stays set until one sendDevices() pass ends with
     * every needed send succeeding.
     */
    public void forceDeviceConfigurationUpdate() {
        forcedDeviceConfigurationUpdate.set(true);
    }

    /**
     * A change is sent only once it is older than deviceUpdateInterval, so a burst of setter calls
     * goes out as one send of the final values. Forcing skips the wait but still needs a nonzero
     * change time, so a device without a pending edit is never sent.
     */
    private boolean isUpdateNeeded(Device device, boolean forced) {
        boolean needed = false;
        long deviceChangeTime = device.getChangeTime();

        if(deviceChangeTime != 0) {
            long actualTime = System.currentTimeMillis();
            if(actualTime - deviceChangeTime > deviceUpdateInterval || forced) {
                needed = true;
            }
        }
        return needed;
    }

    // Check schedule update
    private boolean isSchedUpdateNeeded(Device device, boolean forced) {
        boolean needed = false;
        long deviceSchedChangeTime = device.getSchedChangeTime();

        if(deviceSchedChangeTime != 0) {
            long actualTime = System.currentTimeMillis();
            if(actualTime - deviceSchedChangeTime > deviceUpdateInterval || forced) {
                needed = true;
            }
        }
        return needed;
    }

    /**
     * Each device can need two separate sends, one for device data and one for schedules. Any
     * failed send leaves the forced flag set, so the next pass, about WAIT_SEND_DEVICES later,
     * tries again.
     */
    private void sendDevices() {
        boolean forced = false;
        boolean allDevicesUpdated = true;

        if (forcedDeviceConfigurationUpdate.get()) {
            Log.v("DeviceManager", "sendDevices() Forced device update ...");
            forced = true;

        }
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            if (isUpdateNeeded(device, forced)) {
                Log.v("DeviceManager", "sendDevices() Device device.number=" + (device.getNumber() & 0xff) + " needs to be updated");
                boolean sendDeviceOk = connectionManager.sendDevice(device, true, false);

                if (sendDeviceOk) {
                    notifyAboutDeviceStateSent(device);
                    Log.v("DeviceManager", "sendDevices() Device device.number=" + (device.getNumber() & 0xff) + " has been sent");
                } else {
                    Log.v("DeviceManager", "sendDevices() Device device.number=" + (device.getNumber() & 0xff) + " has NOT been sent");
                    allDevicesUpdated = false;
                }
            }

            // Send schedule data to Device
            if (isSchedUpdateNeeded(device, forced)) {
                Log.v("DeviceManager", "sendDevices() Schedule device.number=" + (device.getNumber() & 0xff) + " needs to be updated");
                boolean sendSchedOk = connectionManager.sendDevice(device, false, true);

                if (sendSchedOk) {
                    notifyAboutDeviceStateSent(device);
                    Log.v("DeviceManager", "sendDevices() Schedule device.number=" + (device.getNumber() & 0xff) + " has been sent");
                } else {
                    Log.v("DeviceManager", "sendDevices() Schedule device.number=" + (device.getNumber() & 0xff) + " has NOT been sent");
                    allDevicesUpdated = false;
                }
            }
        }

        // onDevicesUpdated fires only at the end of a forced pass, never after routine sends.
        if (forced && allDevicesUpdated) {
            notifyAboutDevicesUpdateFinished();
            forcedDeviceConfigurationUpdate.set(false);
            Log.v("DeviceManager", "sendDevices() Forced device update finished");
        }
    }

    /**
     * Polls each device and, when the read differs, puts the new Device object in its place. The
     * entry is replaced, not updated, so anyone holding the old object keeps its old values.
     */
    private void refreshDevices() {
        Log.v("synlg-acc", "DeviceManager:refreshDevices()");

        // Update modbus data cache
        connectionManager.updateCache();

        for(int i=0; i < devices.size(); i++) {
            Device currDevice = devices.get(i);

            // If local device or schedule data is in a middle of changing, then cancel getDevice
            if(currDevice.getChangeTime() != 0 || currDevice.getSchedChangeTime() != 0) {
                Log.v("synlg-acc", "DeviceManager:refreshDevices() Device device.number=" + (currDevice.getNumber() & 0xff) + " is in update mode A");
                continue;
            }

            // If a device has been sent few seconds ago, then cancel getDevice
            long tmpTime = currDevice.getSendTime();
            // A send time of 0 makes this false, so a device that was never sent is not held back.
            // The wait keeps a poll from reading the unit before it has applied a value just
            // written.
            if(tmpTime + BLOCK_SEND_DEVICES > System.currentTimeMillis()) {
                Log.v("synlg-acc", "DeviceManager:refreshDevices() Device device.number=" + (currDevice.getNumber() & 0xff) + " is in update mode B");
                continue;
            }

            // Try to get device data
            Device readDevice = connectionManager.getDevice(currDevice.getStartAddress());

            // Nothing to do if no data was read or nothing has changed
            if(readDevice == null || currDevice.equals(readDevice)) {
                continue;
            }

            // If this device or its schedules have been updated meanwhile, then cancel getDevice
            if(currDevice.getChangeTime() != 0 || currDevice.getSchedChangeTime() != 0) {
                Log.v("synlg-acc", "DeviceManager:refreshDevices() Device device.number=" + (currDevice.getNumber() & 0xff) + " is in update mode C");
                continue;
            }
            // If a device has been sent few seconds ago, then cancel getDevice
            tmpTime = currDevice.getSendTime();
            // Both checks repeat after the read, because while it ran a setter or a send may have
            // stamped this device. A read begun earlier must not replace the newer local state.
            if(tmpTime + BLOCK_SEND_DEVICES > System.currentTimeMillis()) {
                Log.v("synlg-acc", "DeviceManager:refreshDevices() Device device.number=" + (currDevice.getNumber() & 0xff) + " is in update mode D");
                continue;
            }
            // Update this device
            devices.set(i, readDevice);
            notifyAboutDeviceStateChanged(readDevice);
            currDevice.resetSendTime();

            Log.v("synlg-acc", "DeviceManager:refreshDevices() Device device.number=" + (currDevice.getNumber() & 0xff) + " has been refreshed");
        }
        Log.v("synlg-acc", "DeviceManager:refreshDevices() Done");
    }

    @Override
    public void run() {
        Log.v("DeviceManager", "run() Start");

        Log.v("DeviceManager", "run() Connecting ...");
        // On a failed connect isRunning is cleared, so startManager() can start a new thread.
        connectionManager.connect();
        if(!connectionManager.isConnected()) {
            Log.v("DeviceManager", "run() Connection failed !");
            isRunning = false;
            return;
        }

        Log.v("DeviceManager", "run() Scanning devices ...");
        boolean scanCompleted = scanDevices();
        if(scanCompleted) {
            Log.v("DeviceManager", "run() Entered thread loop");
        } else {
            // The loop is skipped and the connection closed below, so the manager can start again.
            isRunning = false;
        }
        while(isRunning) {
            // Each interval is measured from the end of the previous call, so the real period is
            // the interval plus the time that call took.
            if((System.currentTimeMillis() - timerUpdateDevice) > WAIT_SEND_DEVICES) {
                sendDevices();
                timerUpdateDevice = System.currentTimeMillis();
            }

            if((System.currentTimeMillis() - timerRefreshDevices) > WAIT_REFRESH_DEVICES) {
                refreshDevices();
                timerRefreshDevices = System.currentTimeMillis();
            }
            try {
                // Interrupts are swallowed here; only isRunning ends the loop.
                Thread.sleep(WAIT_SLEEP);
            } catch (Exception ex) {}
        }
        Log.v("DeviceManager", "run() Disconnecting ...");
        connectionManager.disconnect();
        Log.v("DeviceManager", "run() End");
    }


}
