/*
 * Holds one TCP socket to a fixed host and port and exchanges request and reply byte frames over
 * it. connect() opens the socket with a 2 s connect timeout and a 5 s read timeout, sendData()
 * writes a frame and blocks for the reply, and disconnect() closes the socket. The connected flag
 * ties them together: sendData() and disconnect() check it first, so sendData() gives null until
 * connect() has succeeded.
 */
package com.alvatra.accontrol.connection;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class Connection {

	private final static int SOCKET_CONNECT_TIMEOUT = 2000;
	private final static int SOCKET_READTIMEOUT = 5000;
	private final static int WAIT_WRITE_READ = 100;

	public final static byte STATUS_OK = 0;
	public final static byte STATUS_CONNECTED = 1;
	public final static byte STATUS_NOT_CONNECTED = 2;
	public final static byte STATUS_UNKNOWN_HOST = 3;
	public final static byte STATUS_SOCKET_ERROR = 4;

	private boolean connected = false;
	private String ip;
	private int port;

	private Socket tcpSocket;
	private OutputStream outStream;
	private InputStream inStream;

	public Connection(String ip, int port) {

		this.ip = ip;
		this.port = port;
	}

	public boolean connected() {
		return connected;
	}

	/**
	 * Returns STATUS_CONNECTED without touching the socket when already connected, STATUS_OK after
	 * opening a new connection, STATUS_UNKNOWN_HOST when the host cannot be resolved, and
	 * STATUS_SOCKET_ERROR on any other failure; the UnknownHostException catch must stay ahead of
	 * the IOException one because it is a subclass of it.
	 */
	public byte connect() {

		byte status = STATUS_CONNECTED;

		if (!connected) {

			status = STATUS_UNKNOWN_HOST;

			try {

				SocketAddress sockAddr = new InetSocketAddress(ip, port);
				tcpSocket = new Socket();
				tcpSocket.connect(sockAddr, SOCKET_CONNECT_TIMEOUT);
				tcpSocket.setSoTimeout(SOCKET_READTIMEOUT);
				outStream = tcpSocket.getOutputStream();
				inStream = tcpSocket.getInputStream();
				connected = true;
				status = STATUS_OK;
			}

			catch (UnknownHostException e) {
			} catch (IOException e) {
				Log.w("Connection", "error: " + e.getMessage());
				status = STATUS_SOCKET_ERROR;
			} catch (Exception e) {
				status = STATUS_SOCKET_ERROR;
			}

		}

		return status;

	}

	public byte[] sendData(byte[] buff) {

		if (!connected)
			return null;

		else {

			try {

				outStream.write(buff);
				outStream.flush();
				// The fixed 100 ms pause gives the peer time to answer before the first blocking
				// read.
				Thread.sleep(WAIT_WRITE_READ);

				byte index = 0;
				byte[] tmpBuff = new byte[100];

				// header bytes are zero; the first non-zero byte gives the length of the rest
				while (true) {
					// Example: for a reply 00 00 00 00 00 07 ..., five zeros fill tmpBuff[0..4],
					// the 7 lands at index 5, nextIndex is 6, recvData gets 13 bytes and readFully
					// fills the 7 after the header. More than 100 leading zeros overrun tmpBuff,
					// and a read timeout throws an IOException; both are caught and give null.
					int len = inStream.read();
					byte nextIndex = (byte) (index + 1);
					tmpBuff[index] = (byte) len;
					if (len != 0) {
						byte[] recvData = new byte[nextIndex + len];
						System.arraycopy(tmpBuff, 0, recvData, 0, nextIndex);
						// the rest may come in several segments
						new DataInputStream(inStream).readFully(recvData, nextIndex, len);
						return recvData;
					}
					index = nextIndex;
				}

			} catch (IOException e) {
				Log.w("Connection", e.toString());
			} catch (Exception e) {
				Log.w("Connection", e.toString());
			}

		}

		return null;

	}

	/**
	 * Returns STATUS_NOT_CONNECTED when there is nothing to close; if close() throws, connected
	 * stays true and STATUS_SOCKET_ERROR is returned, so a later call tries closing again.
	 */
	public byte disconnect() {

		byte status = STATUS_OK;

		if (!connected) {

			status = STATUS_NOT_CONNECTED;

		}

		else {

			try {

				tcpSocket.close();
				tcpSocket = null;
				connected = false;
			}

			catch (IOException e) {
				status = STATUS_SOCKET_ERROR;
			} catch (Exception e) {
				status = STATUS_SOCKET_ERROR;
			}

		}

		return status;

	}

}
