/*
 * Tests the DeviceManager worker against PausedPolls, a ConnectionManager subclass that opens no
 * socket and lets the test hold a poll between its start and its end. One test edits a schedule on
 * the cached unit while a poll is held, and checks that the same object is kept and sent. The
 * other starts the manager several times and counts connects and disconnects.
 */
package com.alvatra.accontrol.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvatra.accontrol.AppTestBase;
import com.alvatra.accontrol.connection.ConnectionManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceManagerTest extends AppTestBase {

	/**
	 * A gate connection whose poll waits for the test while it reads; it answers the unit as it was,
	 * or nothing to the scan, and counts its connects and disconnects.
	 */
	private static class PausedPolls extends ConnectionManager {
		/**
		 * Released when a poll enters updateCache, so the test knows a poll is under way.
		 */
		final Semaphore pollStarted = new Semaphore(0);
		/**
		 * updateCache blocks on this until the test releases a permit, so the poll can't finish
		 * early.
		 */
		final Semaphore pollGoesOn = new Semaphore(0);
		/**
		 * The last device passed to sendDevice; it is volatile because the worker writes it and
		 * the test reads it.
		 */
		volatile Device sent = null;
		/**
		 * When false, getDevices returns null, which the manager sees as a scan with no answer.
		 */
		volatile boolean scanAnswers = true;
		final AtomicInteger connects = new AtomicInteger();
		final AtomicInteger disconnects = new AtomicInteger();
		private boolean connected = false;

		/**
		 * Returns a new Device with the same values on each call, so a poll result is never the
		 * object the test edited.
		 */
		Device unitOnGate() {
			return new Device((byte) 0x11, (short) 1, true, (byte) 1, (byte) 2, (byte) 24, (byte) 22, false, false, false, (short) 0, null);
		}

		@Override
		public void connect() {
			connects.incrementAndGet();
			connected = true;
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public void disconnect() {
			disconnects.incrementAndGet();
		}

		@Override
		public List<Device> getDevices() {
			if (!scanAnswers) {
				return null;
			}
			List<Device> devices = new ArrayList<Device>();
			devices.add(unitOnGate());
			return devices;
		}

		@Override
		public void updateCache() {
			pollStarted.release();
			pollGoesOn.acquireUninterruptibly();
		}

		@Override
		public Device getDevice(short startAddress) {
			return unitOnGate();
		}

		@Override
		public boolean sendDevice(Device device, boolean sendDevData, boolean sendSchedData) {
			device.resetChangeTime();
			device.resetSchedChangeTime();
			sent = device;
			return true;
		}
	}

	@Test
	public void scheduleSavedWhileAPollReadsIsKeptAndSent() throws InterruptedException {
		PausedPolls gate = new PausedPolls();
		DeviceManager manager = new DeviceManager(gate);
		manager.startManager();
		try {
			// Waits up to ten seconds for the first poll to block in updateCache before the cached
			// unit is touched.
			assertTrue(gate.pollStarted.tryAcquire(10, TimeUnit.SECONDS));
			Device unit = manager.getDevices().get(0);
			unit.setSchedule(2, new DeviceSchedule(true, (byte) 7, (byte) 0, (byte) 8, (byte) 0, (byte) 21, DeviceSchedule.DAY_MONDAY));
			// The schedule is set while the poll is held and then the poll is let go on; the
			// edited unit itself must be what gets sent and what the manager still returns for
			// 0x11.
			gate.pollGoesOn.release();
			waitFor("the schedule sent", () -> gate.sent != null);
			assertSame(unit, gate.sent);
			assertSame(unit, manager.getDeviceByNumber(0x11));
		} finally {
			manager.stopManager();
			// Spare permits free a worker that may have entered updateCache again, so it can end
			// after stopManager.
			gate.pollGoesOn.release(100);
		}
	}

	@Test
	public void startedTwiceItRunsOneWorkerThatDisconnectsWhenTheScanGetsNoAnswer() {
		PausedPolls gate = new PausedPolls();
		gate.scanAnswers = false;
		DeviceManager manager = new DeviceManager(gate);
		manager.startManager();
		// A second start must not add a worker, so only one connect is counted.
		manager.startManager();
		waitFor("the disconnect", () -> gate.disconnects.get() >= 1);
		assertEquals(1, gate.connects.get());
		// After the disconnect, a third start must connect again.
		manager.startManager();
		waitFor("a new start", () -> gate.connects.get() == 2);
	}
}
