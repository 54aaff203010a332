/*
 * Builds Modbus TCP requests for reading input registers (0x04) and writing multiple registers
 * (0x10), sends them through sendData() and turns the reply into 16-bit values. A request is a
 * header with zero transaction and protocol ids, a length byte, the unit id, the function code and
 * its data, preceded by ten scrambled password bytes when the user settings hold a password. A
 * missing, short or unexpected reply comes back as null.
 */
package com.alvatra.accontrol.connection;

import com.alvatra.accontrol.MainApplication;

public class ModbusConnection extends Connection {

	/**
	 * Only its length of 10 is used: it sizes the password prefix and bounds the scramble loop.
	 */
	private static final byte[] FRAME_PASSWORD = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Transaction id, protocol id and the high length byte, all zero; the low length byte is
	 * written after them.
	 */
	private static final byte[] MB_TCP_FRAME_START = { 0, 0, 0, 0, 0 };
	private static final byte MB_FUNC_READ_INPUT_REG = 0x04;
	private static final byte MB_FUNC_WRITE_MULTI_REG = 0x10;

	public ModbusConnection(String ip, int port) {
		super(ip, port);
	}

	/**
	 * The length byte counts unit id, function code and data: a read with 4 data bytes gives 6, so
	 * the frame is 00 00 00 00 00 06, unit, 04 and the 4 bytes, 12 bytes without password and 22
	 * with. The setting is read on every call, so a changed password applies to the next request.
	 */
	private byte[] sendModbus(byte unitID, byte function, byte[] data) {
		byte[] out_data = new byte[MB_TCP_FRAME_START.length + 3 + data.length];
		if (MainApplication.userSettings.getComPwd().length() > 0) {
			// the scrambled password is sent ahead of the frame
			out_data = new byte[FRAME_PASSWORD.length + MB_TCP_FRAME_START.length + 3 + data.length];
			System.arraycopy(scramblePassword(MainApplication.userSettings.getComPwd()), 0, out_data, 0,
					FRAME_PASSWORD.length);
			System.arraycopy(MB_TCP_FRAME_START, 0, out_data, FRAME_PASSWORD.length, MB_TCP_FRAME_START.length);
			out_data[MB_TCP_FRAME_START.length +
					FRAME_PASSWORD.length] = (byte) (data.length + 2);
			out_data[MB_TCP_FRAME_START.length + FRAME_PASSWORD.length + 1] = unitID;
			out_data[MB_TCP_FRAME_START.length + FRAME_PASSWORD.length + 2] = function;
			System.arraycopy(data, 0, out_data, MB_TCP_FRAME_START.length + FRAME_PASSWORD.length + 3, data.length);
		} else {
			System.arraycopy(MB_TCP_FRAME_START, 0, out_data, 0, MB_TCP_FRAME_START.length);
			out_data[MB_TCP_FRAME_START.length] = (byte) (data.length + 2);
			out_data[MB_TCP_FRAME_START.length + 1] = unitID;
			out_data[MB_TCP_FRAME_START.length + 2] = function;
			System.arraycopy(data, 0, out_data, MB_TCP_FRAME_START.length + 3, data.length);
		}

		return sendData(out_data);
	}

	/**
	 * Replies start with the 7-byte header, so resp[7] is the function code and resp[8] the byte
	 * count of a read reply. Exception replies carry the function code with the high bit set,
	 * match no case and give null, as do replies of 8 bytes or fewer.
	 */
	private short[] analyseModbusResponse(byte[] resp) {

		short[] dataFC16;

		if (resp == null)
			return null;

		if (resp.length <= 8)
			return null;

		byte functionCode = resp[7];

		switch (functionCode) {

		case MB_FUNC_READ_INPUT_REG:

			dataFC16 = new short[(resp[8] & 0xff) / 2];

			short j = 0;
			for (short i = 0; i < resp[8]; i = (short) (i + 2)) {
				// Registers are big-endian pairs: bytes 01 2C give 0x012C = 300.
				dataFC16[j++] = (short) ((resp[i + 9] & 0xff) << 8 | (resp[i + 9 + 1] & 0xff));
			}

			return dataFC16;

		case MB_FUNC_WRITE_MULTI_REG:

			// A write reply echoes the start address in resp[8..9] and the register count in
			// resp[10..11]; the count becomes the single element, and callers treat any non-null
			// result as success.
			short numberOfRegWritten = (short) (resp[10] << 8 | resp[11]);

			dataFC16 = new short[1];

			dataFC16[0] = numberOfRegWritten;

			return dataFC16;

		default:
			return null;
		}
	}

	/**
	 * The start address goes high byte first, and data[2] stays 0, so the quantity is one byte.
	 */
	public short[] readInputRegisters(byte unitID, short start, byte noOfRegs) {

		byte[] data = new byte[4];

		data[0] = (byte) (start >> 8);
		data[1] = (byte) start;
		data[3] = noOfRegs;

		byte[] resp = sendModbus(unitID, MB_FUNC_READ_INPUT_REG, data);

		return analyseModbusResponse(resp);
	}

	/**
	 * data2write must already hold big-endian register pairs; half its length is the register
	 * count and its length the byte count, e.g. 6 bytes write 3 registers.
	 */
	public short[] writeMultipleRegisters(byte unitID, short start, byte[] data2write) {

		byte[] data = new byte[5];

		data[0] = (byte) (start >> 8);
		data[1] = (byte) start;
		data[3] = (byte) (data2write.length / 2);
		data[4] = (byte) data2write.length;

		byte[] fullData = new byte[data.length + data2write.length];

		System.arraycopy(data, 0, fullData, 0, data.length);
		System.arraycopy(data2write, 0, fullData, data.length, data2write.length);

		byte[] resp = sendModbus(unitID, MB_FUNC_WRITE_MULTI_REG, fullData);

		return analyseModbusResponse(resp);

	}
	/**
	 * Scrambles the password into the fixed-length form sent ahead of each frame
	 *
	 */
	public static byte[] scramblePassword(String password) {

		// Characters keep only their low 8 bits and the first ten are used; slots past the
		// password stay 0 but still pass through the second loop, so they are shifted too.
		byte[] scrambledPassword = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		for (int i = 0; i < password.length() && i < scrambledPassword.length; i++) {

			scrambledPassword[i] = (byte)password.charAt(i);
		}
		// Example for a 4-character password: a character in either range gets 4/2 + 2*3 = 8 added
		// at i = 2 and 4/2 - 13 = -11 elsewhere; outside the ranges odd i gets 4/3 = 1 and even i
		// gets 1 - 3*(i+1), e.g. -2 at i = 0. Byte sums wrap, and the length counts every
		// character, not just the ten kept.
		for (int i = 0; i < FRAME_PASSWORD.length; i++) {
			//upper register L - S & lower register k - q
			if ((scrambledPassword[i] > 0x4B && scrambledPassword[i] < 0x54) || ((scrambledPassword[i] > 0x6A) && (scrambledPassword[i] < 0x72))) {
				if ((i + 1) % 3 == 0)
					scrambledPassword[i] += (password.length() / 2 + 2 * (i + 1));
				else
					scrambledPassword[i] += (password.length() / 2 - 13);
			} else {
				if ((i + 1) % 2 == 0)
					scrambledPassword[i] += (password.length() / 3);
				else
					scrambledPassword[i] += (password.length() / 3 - 3 * (i + 1));

			}
		}

		return scrambledPassword;
	}
}
