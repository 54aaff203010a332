/*
 * STAND-IN for the air conditioners' gate, a Modbus TCP device that can't be had here (stubs/,
 * named in the README). It keeps the gate's 301 input registers and answers the app's requests:
 * function 0x04 (read input registers) and 0x10 (write multiple registers).
 *
 * Register 0 is the gate status (ready when (status & 0x49) == 1); unit k = 0..19 has seven
 * registers at 1+7k (number and air conditioner bit 10, fan speed, mode, set temperature, flags,
 * actual temperature, unit error) and four schedules at 141+8k. A write leaves register 0 and the
 * first register of each unit block as they are.
 *
 * On its own:  java stubs/gate/ModbusGate.java PORT REGISTERS-FILE
 * Tests start it in their own JVM with new ModbusGate(0) (a free port).
 */
package gate;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModbusGate implements Closeable {

	public static final int REGISTER_COUNT = 301;
	private static final int UNIT_BLOCKS_START = 1;
	private static final int UNIT_BLOCK_LENGTH = 7;
	private static final int UNIT_BLOCKS = 20;
	private static final int PASSWORD_LENGTH = 10;
	private static final int FUNC_READ_INPUT_REGISTERS = 0x04;
	private static final int FUNC_WRITE_MULTIPLE_REGISTERS = 0x10;
	private static final int EXCEPTION_ILLEGAL_FUNCTION = 0x01;
	private static final int EXCEPTION_ILLEGAL_ADDRESS = 0x02;

	private final short[] registers = new short[REGISTER_COUNT];
	// values that successive reads of a register answer after its current one
	private final Map<Integer, ArrayDeque<Short>> nextValues = new HashMap<>();
	private final ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private volatile byte[] lastPassword = null;
	private volatile boolean splitReplies = false;

	/** Listens on 127.0.0.1 at the port (0: a free one) and serves each connection on its own thread. */
	public ModbusGate(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "gate-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The communication password the last request carried, as sent (scrambled), or null. */
	public byte[] getLastPassword() {
		return lastPassword;
	}

	/** As over a slow link: each reply after its first nine bytes comes in a second TCP segment, 200 ms later. */
	public void splitReplies(boolean split) {
		splitReplies = split;
	}

	/**
	 * Sets a register; with several values, successive reads answer them in turn and the last one
	 * repeats.
	 */
	public synchronized void set(int address, int... values) {
		registers[address] = (short) values[0];
		ArrayDeque<Short> next = new ArrayDeque<>();
		for (int i = 1; i < values.length; i++) {
			next.add((short) values[i]);
		}
		nextValues.put(address, next);
	}

	public synchronized int get(int address) {
		return registers[address] & 0xffff;
	}

	/** Lines "ADDRESS VALUE[,VALUE...]", decimal or 0x hex; "#" starts a comment. */
	public void load(Path registersFile) throws IOException {
		for (String line : Files.readAllLines(registersFile)) {
			line = line.replaceAll("#.*", "").trim();
			if (line.isEmpty()) {
				continue;
			}
			String[] parts = line.split("\\s+");
			String[] items = parts[1].split(",");
			int[] values = new int[items.length];
			for (int i = 0; i < items.length; i++) {
				values[i] = Integer.decode(items[i].trim());
			}
			set(Integer.decode(parts[0]), values);
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Socket client : clients) {
			client.close();
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				clients.add(client);
				Thread thread = new Thread(() -> serve(client), "gate-client-" + client.getPort());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				int first = in.read();
				if (first < 0) {
					return;
				}
				byte[] header = new byte[7];
				if (first != 0) {
					// a request that doesn't start with 0 starts with the password
					byte[] password = new byte[PASSWORD_LENGTH];
					password[0] = (byte) first;
					in.readFully(password, 1, PASSWORD_LENGTH - 1);
					lastPassword = password;
					System.out.println("password " + hex(password));
					in.readFully(header);
				} else {
					header[0] = 0;
					in.readFully(header, 1, 6);
				}
				int length = ((header[4] & 0xff) << 8) | (header[5] & 0xff);
				byte[] pdu = new byte[length - 1];
				in.readFully(pdu);
				byte[] answer = answer(pdu);
				byte[] frame = new byte[7 + answer.length];
				System.arraycopy(header, 0, frame, 0, 7);
				frame[4] = (byte) ((answer.length + 1) >> 8);
				frame[5] = (byte) (answer.length + 1);
				System.arraycopy(answer, 0, frame, 7, answer.length);
				int firstPart = splitReplies ? 9 : frame.length;
				out.write(frame, 0, firstPart);
				out.flush();
				if (firstPart < frame.length) {
					Thread.sleep(200);
					out.write(frame, firstPart, frame.length - firstPart);
					out.flush();
				}
			}
		} catch (IOException | InterruptedException e) {
			// the app closed the connection
		} finally {
			clients.remove(client);
		}
	}

	/** The answer's PDU: function code and data. */
	private synchronized byte[] answer(byte[] pdu) {
		int function = pdu[0] & 0xff;
		int start = ((pdu[1] & 0xff) << 8) | (pdu[2] & 0xff);
		int count = ((pdu[3] & 0xff) << 8) | (pdu[4] & 0xff);
		System.out.println(String.format("function 0x%02x start %d count %d", function, start, count));
		if (function != FUNC_READ_INPUT_REGISTERS && function != FUNC_WRITE_MULTIPLE_REGISTERS) {
			return new byte[] {(byte) (function | 0x80), EXCEPTION_ILLEGAL_FUNCTION};
		}
		if (count < 1 || start + count > REGISTER_COUNT) {
			return new byte[] {(byte) (function | 0x80), EXCEPTION_ILLEGAL_ADDRESS};
		}
		if (function == FUNC_READ_INPUT_REGISTERS) {
			byte[] data = new byte[2 + 2 * count];
			data[0] = (byte) function;
			data[1] = (byte) (2 * count);
			for (int i = 0; i < count; i++) {
				short value = read(start + i);
				data[2 + 2 * i] = (byte) (value >> 8);
				data[3 + 2 * i] = (byte) value;
			}
			return data;
		}
		for (int i = 0; i < count; i++) {
			int address = start + i;
			if (!isReadOnly(address)) {
				registers[address] = (short) (((pdu[6 + 2 * i] & 0xff) << 8) | (pdu[7 + 2 * i] & 0xff));
				nextValues.remove(address);
			}
		}
		return new byte[] {(byte) function, pdu[1], pdu[2], pdu[3], pdu[4]};
	}

	private short read(int address) {
		short value = registers[address];
		ArrayDeque<Short> next = nextValues.get(address);
		if (next != null && !next.isEmpty()) {
			registers[address] = next.poll();
		}
		return value;
	}

	// the gate status and each unit's identity register
	private static boolean isReadOnly(int address) {
		int block = address - UNIT_BLOCKS_START;
		return address == 0
				|| (block >= 0 && block < UNIT_BLOCKS * UNIT_BLOCK_LENGTH && block % UNIT_BLOCK_LENGTH == 0);
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java ModbusGate.java PORT REGISTERS-FILE");
			System.exit(2);
		}
		ModbusGate gate = new ModbusGate(Integer.parseInt(args[0]));
		gate.load(Paths.get(args[1]));
		System.out.println("gate listening on 127.0.0.1:" + gate.getPort());
		Thread.currentThread().join();
	}
}
