/*
 * Tracks WIA devices by mark and sweep. listDevices clears each device's available flag, runs the
 * native poll, then releases and drops the devices still unmarked, while add re-marks a known UID
 * or wraps a new one. A daemon thread repeats this every three seconds.
 */
package eu.almevik.morena.wia;

import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;

import java.util.List;
import java.util.Vector;

/**
 * WIA+ implementation of {@link Manager}
 */
public class WIAManager extends Manager {
	private native long _initialize() throws Exception;
	private synchronized native void _poll(long handle);
	private native void _release(long handle) throws Exception;

	private long handle = 0;
	private boolean isInitialized = false;

	private boolean add(String name, long handle, int flags, String UID) {
		for (WIADevice dev : devices) {
			// A UID already in the list is only re-marked, so no new wrapper is made, no change is
			// fired and false is returned.
			if (dev.UID.equals(UID)) {
				dev.available = true;
				return false;
			}
		}

		// bit 0 of flags marks a scanner
		WIADevice dev = ((flags & 1) != 0) ? new WIAScanner(name, handle, UID) : new WIACamera(name, handle, UID);
		devices.add(dev);
		fireDeviceListChanged();
		if (debug)
			System.err.println("\nAdding device " + UID + " \"" + name + "\" Type=" + Integer.toHexString(flags));
		return true;
	}

	private List<WIADevice> devices = new Vector<WIADevice>();

	private WIAManager() {
	}

	void release() {
		try {
			_release(handle);
		} catch (Exception e) {
		}
	}

	private static WIAManager INSTANCE = null;

	public static Manager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new WIAManager();
		return INSTANCE;
	}

	private Thread poll = new Thread("WIA device tree scanner") {
		// This is synchronized because wait needs this thread object's monitor; exceptions are
		// swallowed so that polling goes on.
		public synchronized void run() {
			for (;;) {
				try {
					wait(3000);
					listDevices();
				} catch (Exception e) {
				}
			}
		}
	};

	@Override
	public synchronized List<? extends Device> listDevices() {
		for (WIADevice dev : devices) {
			dev.available = false;
		}

		_poll(handle);
		List<WIADevice> removed = new Vector<WIADevice>();
		for (WIADevice dev : devices) {
			if (!dev.available) {
				removed.add(dev);
				dev.release();
				if (debug)
					System.err.println("\nRemoving device " + dev.UID);
			}
		}

		// removeAll returns true only if something was removed, so listeners hear only of real
		// removals.
		if (devices.removeAll(removed)) {
			fireDeviceListChanged();
		}
		return devices;
	}

	@Override
	public boolean available() {
		if (!isInitialized) {
			try {
				// If _initialize throws, handle stays 0 and the polling thread is never started.
				handle = _initialize();
				poll.setDaemon(true);
				poll.start();
			} catch (Throwable t) {
			} finally {
				isInitialized = true;
			}
		}

		return handle != 0;
	}

	public String toString() {
		return "WIA";
	}
}
