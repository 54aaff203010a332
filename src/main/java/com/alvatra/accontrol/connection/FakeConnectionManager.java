/*
 * Replaces the gate with six in-memory devices built in the constructor, which getDevice(),
 * getDevices() and sendDevice() read and change. connect() and disconnect() only flip a flag and
 * fire the matching listener callbacks. The superclass constructor used here leaves the gate
 * connection null, so inherited methods that call it, such as hasGateStatusReady(), would throw
 * NullPointerException.
 */
package com.alvatra.accontrol.connection;

import com.alvatra.accontrol.device.Device;

import java.util.LinkedList;
import java.util.List;

public class FakeConnectionManager extends ConnectionManager {

	public final static byte DEVICE_ADDRESS_FAKE_0 = -96;
	public final static byte DEVICE_ADDRESS_FAKE_1 = -88;
	public final static byte DEVICE_ADDRESS_FAKE_2 = -80;
	public final static byte DEVICE_ADDRESS_FAKE_3 = -72;
	public final static byte DEVICE_ADDRESS_FAKE_4 = -64;
	public final static byte DEVICE_ADDRESS_FAKE_5 = -56;

	private List<Device> fakeDevices = new LinkedList<Device>();
	/**
	 * Independent of any socket; isConnected() reports only this flag.
	 */
	private boolean connected = false;

	public FakeConnectionManager() {

		Device devFake0 = new Device(DEVICE_ADDRESS_FAKE_0, (short) 1, true, (byte) 1,
				(byte) 2, (byte) 21, (byte) 19, false, true, false, (short) 0, null);
		this.fakeDevices.add(devFake0);

		Device devFake1 = new Device(DEVICE_ADDRESS_FAKE_1, (short) 8, true, (byte) 0,
				(byte) 1, (byte) 24, (byte) 25, false, false, true, (short) 0, null);
		this.fakeDevices.add(devFake1);

		Device devFake2 = new Device(DEVICE_ADDRESS_FAKE_2, (short) 15, true, (byte) 1,
				(byte) 2, (byte) 26, (byte) 24, false, true, true, (short) 0, null);
		this.fakeDevices.add(devFake2);

		Device devFake3 = new Device(DEVICE_ADDRESS_FAKE_3, (short) 22, false, (byte) 2,
				(byte) 0, (byte) 23, (byte) 23, false, true, false, (short) 0, null);
		this.fakeDevices.add(devFake3);

		Device devFake4 = new Device(DEVICE_ADDRESS_FAKE_4, (short) 29, true, (byte) 2,
				(byte) 1, (byte) 25, (byte) 24, false, true, true, (short) 0, null);
		this.fakeDevices.add(devFake4);

		Device devFake5 = new Device(DEVICE_ADDRESS_FAKE_5, (short) 36, true, (byte) 0,
				(byte) 1, (byte) 27, (byte) 25, false, true, true, (short) 0, null);
		this.fakeDevices.add(devFake5);

	}

	public void connect() {
		connected = true;
		notifyAboutEstablishedConnection();
	}

	public void disconnect() {
		connected = false;
		notifyAboutConnectionClosed();
	}

	/**
	 * Linear search by start address; it returns the stored instance itself, so changes the caller
	 * makes to it stay in the list.
	 */
	public Device getDevice(short startAddress) {

		for (Device device : fakeDevices) {

			if (device.getStartAddress() == startAddress) {

				return device;

			}

		}

		return null;
	}


	/**
	 * Returns the internal list itself, never null, and never checks gate status, unlike the
	 * superclass.
	 */
	public List<Device> getDevices() {

		return fakeDevices;
	}

	public boolean isConnected() {

		return connected;

	}

	/**
	 * Matches on device number rather than address, swaps in the caller's object and resets both
	 * change times as a successful send would; both flags are ignored, and false means no fake
	 * device has that number.
	 */
	public boolean sendDevice(Device device, boolean sendDevData, boolean sendSchedData) {

		for(int i=0;i<fakeDevices.size();i++){
			
			Device deviceTmp = fakeDevices.get(i);

			if(deviceTmp.getNumber() == device.getNumber()){
				
				fakeDevices.set(i, device);
				device.resetChangeTime();
				device.resetSchedChangeTime();
				return true;
			}
		}

		return false;
	}
}
