/*
 * Talks to one gate at unit id 0x29, mapping ConnectionManager's device, schedule and status
 * operations onto register reads and writes. readAllRegisters() builds the 301-register snapshot
 * that ConnectionManager caches, reading it in several frames.
 */
package com.alvatra.accontrol.connection;

import android.util.Log;

import java.nio.ShortBuffer;

public class SynergyLgGate extends ModbusConnection {

	public final static byte AC_UNIT_ID = 0x29;

	public SynergyLgGate(String ip, int port) {
		super(ip, port);
	}

	/**
	 * Succeeds whenever the gate answers the write at all; the echoed count is not compared with
	 * the frame length.
	 */
	public boolean updateAirConditioner(short startAddress, byte[] frameData) {

		return writeMultipleRegisters(AC_UNIT_ID, startAddress, frameData) != null;

	}

	public boolean updateAirConditionerSchedules(short startAddress, byte[] frameData) {

		return writeMultipleRegisters(AC_UNIT_ID, startAddress, frameData) != null;

	}

	public short[] readAirConditioner(short startAddress) {

		return readInputRegisters(AC_UNIT_ID, startAddress, (byte) SynergyLgRequestBuilder.DEVICE_DATA_LENGTH);
	}

	public short[] readAirConditionerSchedules(short startAddress) {

		return readInputRegisters(AC_UNIT_ID, startAddress, (byte) SynergyLgRequestBuilder.DEVICE_SCHEDULE_DATA_LENGTH);
	}

	/**
	 * The status word is register 0; a failed read yields 0.
	 */
	public short checkGateStatus() {

		short[] result = readInputRegisters(AC_UNIT_ID, (short) 0, (byte) 1);
		return result != null ? result[0] : 0;
	}

	public ShortBuffer readAllRegisters() {

		// 63 registers per request: for 301 registers frames start at 0, 63, 126, 189 and 252, the
		// last cut to 49.
		byte maxModBusFrameLen = 3 * 7 * 3;
		short startReadIndex = 0;
		ShortBuffer allRegisters;
		int allRegistersLen = 301;
		allRegisters = ShortBuffer.allocate(allRegistersLen);

		short[] frame = null;

		do {
			if (maxModBusFrameLen > (allRegistersLen - startReadIndex)) {
				maxModBusFrameLen = (byte) (allRegistersLen - startReadIndex);
			}
			// up to three attempts per frame
			for (int i = 0; i < 3; i++) {
				frame = readInputRegisters(AC_UNIT_ID, startReadIndex, maxModBusFrameLen);
				if (frame != null) {
					Log.i("SynergyLgGate", "read " + maxModBusFrameLen + " bytes from " + startReadIndex + " ok");
					break;
				} else {
					Log.w("SynergyLgGate", "readInputRegisters() returned null");
				}

			}

			// One frame failing three times drops everything read so far and returns null.
			if (frame == null) {
				allRegisters = null;
				break;
			}

			try {
				// The buffer position advances with each put, so every frame lands at its register
				// addresses; a reply with more values than the room left throws, is logged and its
				// data dropped, while the loop still moves on.
				allRegisters.put(frame);
			} catch (Exception ex) {
				Log.e("SynergyLgGate.readAllRegisters() allRegisters.put:", ex.toString());
			}
			startReadIndex += maxModBusFrameLen;
		} while (startReadIndex < allRegistersLen);
		return allRegisters;

	}

}
