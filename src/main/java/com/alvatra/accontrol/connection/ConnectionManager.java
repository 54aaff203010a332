/*
 * Turns the gate's status codes and null results into listener callbacks and simple return values.
 * connect(), sendDevice() and getDevices() first read the gate status register and fire
 * onGateBusyError instead of going ahead when it is not ready. Each device is a data block plus a
 * schedule block, read either live or from a snapshot of all registers that updateCache() stores
 * in the cache field; getDevices() refreshes that snapshot on every call, and getDevice(short)
 * uses it whenever it exists. Writes go to the same two blocks, with the schedule address derived
 * from the device address.
 */
package com.alvatra.accontrol.connection;

import android.util.Log;

import com.alvatra.accontrol.device.Device;
import com.alvatra.accontrol.utils.Utils;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes life easier for external managers: take care of errors and exceptions
 * from lower levels
 *
 */
public class ConnectionManager {
	/**
	 * Picks the interval returned by getDeviceUpdateTime(): 1000 when true, 3000 otherwise; the
	 * protected constructor sets it true.
	 */
	private boolean internalConnection;
	/**
	 * Device blocks are laid out from register 1 and schedule blocks from register 141, one of
	 * each per device in the same order.
	 */
	private static final short DEVICE_GATE_START_ADDRESS = 1;
	private static final short DEVICE_SCHEDULES_GATE_START_ADDRESS = 141;
	private static final long GATE_BUSY_WAIT_TIME = 1000;
	private static final boolean IGNORE_GATE_BUSY_FLAG = false;

	private static final long DEVICE_UPDATE_TIME_INTERNAL = 1000;
	private static final long DEVICE_UPDATE_TIME_EXTERNAL = 3000;

	private SynergyLgGate connection;
	/**
	 * CopyOnWriteArrayList iterators walk a snapshot, so a listener may add or remove listeners
	 * while being notified without breaking the loop.
	 */
	private List<ConnectionManagerListener> connectionManagerListeners = new CopyOnWriteArrayList<ConnectionManagerListener>();
	/**
	 * Snapshot of registers 0..300 from readAllRegisters(), indexed by register address; null
	 * until updateCache() succeeds, and set back to null when a refresh fails.
	 */
	private ShortBuffer cache;

	/**
	 * Leaves connection null; isConnected() and updateCache() check for that, the other methods
	 * that use connection do not.
	 */
	protected ConnectionManager() {
		internalConnection = true;
	}

	public ConnectionManager(String ip, int port, boolean internalConnection) {
		connection = new SynergyLgGate(ip, port);
		this.internalConnection = internalConnection;
	}

	protected void notifyAboutEstablishedConnection() {

		Iterator<ConnectionManagerListener> iterator = connectionManagerListeners.iterator();
		while (iterator.hasNext()) {
			ConnectionManagerListener connectionManagerListener = iterator.next();
			connectionManagerListener.connectionEstablished();
		}
	}

	protected void notifyAboutConnectionClosed() {

		Iterator<ConnectionManagerListener> iterator = connectionManagerListeners.iterator();
		while (iterator.hasNext()) {
			ConnectionManagerListener connectionManagerListener = iterator.next();
			connectionManagerListener.onConnectionClosed();
		}
	}

	protected void notifyAboutConnectionError(byte errorCode) {

		Iterator<ConnectionManagerListener> iterator = connectionManagerListeners.iterator();
		while (iterator.hasNext()) {
			iterator.next().onConnectionError(errorCode);
		}
	}

	protected void notifyAboutGateBusyError() {

		Iterator<ConnectionManagerListener> iterator = connectionManagerListeners.iterator();
		while (iterator.hasNext()) {
			iterator.next().onGateBusyError();
		}
	}

	public void addConnectionManagerListener(ConnectionManagerListener connectionManagerListener) {
		connectionManagerListeners.add(connectionManagerListener);
	}

	public void removeConnectionManagerListener(ConnectionManagerListener connectionManagerListener) {
		connectionManagerListeners.remove(connectionManagerListener);
	}

	public long getDeviceUpdateTime() {
		return (internalConnection ? DEVICE_UPDATE_TIME_INTERNAL : DEVICE_UPDATE_TIME_EXTERNAL);
	}

	/**
	 * An open socket is not enough: the gate must also report ready, else listeners get
	 * onGateBusyError and the socket is closed again. The && skips the status read when the socket
	 * failed; the Connection status code then goes to onConnectionError and the disconnect() that
	 * follows just returns STATUS_NOT_CONNECTED.
	 */
	public void connect() {
		byte connectionResult = connection.connect();
		boolean connected = connectionResult == SynergyLgGate.STATUS_CONNECTED
				|| connectionResult == SynergyLgGate.STATUS_OK;
		if (connected && hasGateStatusReady()) {
			notifyAboutEstablishedConnection();
		} else if (connected) {
			notifyAboutGateBusyError();
			connection.disconnect();
		} else {
			notifyAboutConnectionError(connectionResult);
			connection.disconnect();
		}
	}

	public void disconnect() {

		byte connectionResult = connection.disconnect();
		// STATUS_NOT_CONNECTED counts as closed, so a second disconnect() still reports
		// onConnectionClosed.
		if (connectionResult == SynergyLgGate.STATUS_OK || connectionResult == SynergyLgGate.STATUS_NOT_CONNECTED)
			notifyAboutConnectionClosed();
		else {
			notifyAboutConnectionError(connectionResult);
		}
	}

	public boolean isConnected() {
		return connection == null ? false : connection.connected();
	}

	/**
	 * The device index is (address - 1) / DEVICE_DATA_LENGTH and the schedule block sits that many
	 * DEVICE_SCHEDULE_DATA_LENGTH steps past 141; e.g. the third device, at 1 +
	 * 2*DEVICE_DATA_LENGTH, maps to 141 + 2*DEVICE_SCHEDULE_DATA_LENGTH. Integer division maps an
	 * address inside a block to that block's schedule start.
	 */
	private short deviceAddress2deviceSchedulesAddress(short deviceAddress) {

		return (short) (DEVICE_SCHEDULES_GATE_START_ADDRESS
				+ ((deviceAddress - DEVICE_GATE_START_ADDRESS) / SynergyLgRequestBuilder.DEVICE_DATA_LENGTH)
				* SynergyLgRequestBuilder.DEVICE_SCHEDULE_DATA_LENGTH);
	}

	/**
	 * Returns true only when the gate is ready and every requested write got a reply; with both
	 * flags false it still returns true after the status check. A failed device write returns
	 * false before the schedule write is tried, and each change time is reset only after its own
	 * write succeeds.
	 */
	public boolean sendDevice(Device device, boolean sendDevData, boolean sendSchedData) {

		Log.v("ConnectionManager", "sendDevice()");
		boolean updated = false;

		if (!hasGateStatusReady()) {
			Log.v("ConnectionManager", "sendDevice() Gate is busy");
			notifyAboutGateBusyError();
		} else {
			if (sendDevData) {
				if (!connection.updateAirConditioner(device.getStartAddress(), SynergyLgRequestBuilder.getFrameDeviceData(device))) {
					Log.v("ConnectionManager", "sendDevice() Error sending device data device.number=" + device.getNumber()
							+ " ...");
					return updated;
				} else {
					device.resetChangeTime();
					device.setSendTime();
					Log.v("ConnectionManager", "sendDevice() Device device.number=" + device.getNumber() + " has been sent");
				}

			}

			/*
			 * delay needed before sending schedules data in order to
			 * let device refresh it's register
			 */

			if (sendDevData && sendSchedData) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}

			}

			if (sendSchedData) {
				short schedulesStartAddress = deviceAddress2deviceSchedulesAddress(device.getStartAddress());

				if (!connection.updateAirConditionerSchedules(schedulesStartAddress,
						SynergyLgRequestBuilder.getFrameDeviceScheduleData(device))) {
					Log.v("ConnectionManager", "sendDevice() Error sending device schedules data device.number="
							+ device.getNumber() + " ...");
					return updated;
				} else {
					device.resetSchedChangeTime();
					Log.v("ConnectionManager", "sendDevice() Schedule device.number=" + device.getNumber() + " has been sent");
				}
			}

			updated = true;
		}

		return updated;
	}

	public Device getDevice(short startAddress) {

		short[] argsFrameData = null;
		short[] argsFrameSchedules = null;

		short startschedulesAddress = deviceAddress2deviceSchedulesAddress(startAddress);

		Log.v("ConnectionManager", "getDevice() startAddress=" + startAddress + " startSchedulesAddress="
				+ startschedulesAddress);

		// Live reads happen only while no snapshot exists; once updateCache() or getDevices() has
		// filled the cache, data comes from the snapshot and no request is sent.
		if (cache == null) {
			argsFrameData = connection.readAirConditioner(startAddress);
			argsFrameSchedules = connection.readAirConditionerSchedules(startschedulesAddress);
			if (argsFrameData == null) {
				Log.v("ConnectionManager", "getDevice() No device data received !");
				return null;
			}

			if (argsFrameSchedules == null) {
				Log.v("ConnectionManager", "getDevice() No device schedule data received !");
				return null;
			}

			Log.v("ConnectionManager", "getDevice() Device data received (" + Utils.shortarr2str(argsFrameData) + ")");
			Log.v("ConnectionManager", "getDevice() Device schedules data received ("
					+ Utils.shortarr2str(argsFrameSchedules) + ")");
		} else {
			Log.v("ConnectionManager", "Reading device data from cache at address " + startAddress);
			argsFrameData = new short[SynergyLgRequestBuilder.DEVICE_DATA_LENGTH];
			((Buffer) cache).position(startAddress);
			cache.get(argsFrameData);

			argsFrameSchedules = new short[SynergyLgRequestBuilder.DEVICE_SCHEDULE_DATA_LENGTH];
			((Buffer) cache).position(startschedulesAddress);
			cache.get(argsFrameSchedules);

		}

		Device device = SynergyLgRequestBuilder.getDevice(argsFrameData, argsFrameSchedules, startAddress);

		// A device that decodes but is not properly configured is reported as null, the same as a
		// failed read.
		if (device == null || !device.isProperlyConfigured())
			device = null;

		return device;

	}

	/**
	 * Always decodes from the given buffer and moves its position; an address whose block runs
	 * past the buffer end throws BufferUnderflowException, which is not caught here.
	 */
	public Device getDevice(short startAddress, ShortBuffer cache) {

		short[] argsFrameData = null;
		short[] argsFrameSchedules = null;

		argsFrameData = new short[SynergyLgRequestBuilder.DEVICE_DATA_LENGTH];
		((Buffer) cache).position(startAddress);
		cache.get(argsFrameData);

		short startschedulesAddress = deviceAddress2deviceSchedulesAddress(startAddress);
		argsFrameSchedules = new short[SynergyLgRequestBuilder.DEVICE_SCHEDULE_DATA_LENGTH];
		((Buffer) cache).position(startschedulesAddress);
		cache.get(argsFrameSchedules);

		Device device = SynergyLgRequestBuilder.getDevice(argsFrameData, argsFrameSchedules, startAddress);

		if (device == null || !device.isProperlyConfigured())
			device = null;
		return device;

	}

	/**
	 * Gives null when the gate is busy or the full register read failed, otherwise a list,
	 * possibly empty, of configured devices; each call costs a status read plus a full register
	 * read.
	 */
	public List<Device> getDevices() {

		List<Device> devices = null;

		if (!hasGateStatusReady()) {
			notifyAboutGateBusyError();
		} else {
			devices = new ArrayList<Device>();

			int startAddress = DEVICE_GATE_START_ADDRESS;

			updateCache();

			if (cache == null) {
				Log.w("ConnectionManager", "no registers read");
				devices = null;
			} else {
				while (true) {

					Device device = getDevice((short) startAddress, cache);
					if (device != null)
						devices.add(device);

					startAddress += SynergyLgRequestBuilder.DEVICE_DATA_LENGTH;
					// Start addresses 1, 1 + DEVICE_DATA_LENGTH, 1 + 2*DEVICE_DATA_LENGTH and so
					// on are tried up to and including 134; empty or unconfigured slots are
					// skipped.
					if (startAddress > 134) {
						break;
					}

				}
			}
		}
		return devices;
	}

	/**
	 * Sends one register read per call. Ready needs bit 0 set and bits 3 and 6 clear: 0x01 and
	 * 0x03 pass, 0x09 masks to 0x09 and fails. A failed read yields 0, which masks to 0 and counts
	 * as busy.
	 */
	public boolean hasGateStatusReady() {

		short gateStatus;
		boolean ready = true;

		gateStatus = connection.checkGateStatus();

		if ((gateStatus & 0x49) != 1) {
			ready = false;
		}

		Log.v("ConnectionManager", "hasGateStatusReady() Ready = " + ready);

		return ready;
	}

	/**
	 * Stores the result even when it is null, so getDevice(short) falls back to live reads after a
	 * failed refresh.
	 */
	public void updateCache() {

		if (connection != null) {
			cache = connection.readAllRegisters();
		}

	}

	/**
	 * Callbacks run synchronously on the thread whose call triggered them.
	 */
	public interface ConnectionManagerListener {
		void connectionEstablished();

		void onConnectionClosed();

		void onConnectionError(byte errorCode);

		void onGateBusyError();
	}

}
