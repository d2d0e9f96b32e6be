/*
 * Holds the ICA device list. available() starts the native side once, and add and remove create or
 * drop device wrappers by handle, notifying device-list listeners after each change.
 */
package eu.almevik.morena.ica;

import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;

import java.util.List;
import java.util.Vector;

/**
 * MacOS implementation of {@link Manager}
 */
public class ICAManager extends Manager implements ICAConstants {
	private native void _initialize();

	private void add(String name, long handle, int flags) {
		// bit 0 of flags marks a camera
		ICADevice dev = (flags & 1) != 0 ? new ICACamera(name, handle) : new ICAScanner(name, handle);
		devices.add(dev);
		fireDeviceListChanged();
		if (debug)
			System.err.println("Adding device 0x" + Long.toHexString(handle) + " " + name);
	}

	private void remove(String name, long handle) {
		for (ICADevice dev : devices) {
			// Matches by handle: devices of one model share a name.
			if (handle == dev.handle) {
				// Returning right after the removal stops the loop from advancing over the changed
				// list; an unknown handle changes nothing.
				devices.remove(dev);
				fireDeviceListChanged();
				if (debug)
					System.err.println("Removing device 0x" + Long.toHexString(handle) + " " + name);
				return;
			}
		}
	}

	private ICAManager() {
	}

	private static ICAManager INSTANCE = new ICAManager();

	public static Manager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new ICAManager();
		return INSTANCE;
	}

	private boolean isInitialized = false;
	private boolean isAvailable = false;
	private List<ICADevice> devices = new Vector<ICADevice>();

	@Override
	public List<? extends Device> listDevices() {
		return devices;
	}

	@Override
	public boolean available() {
		if (!isInitialized) {
			try {
				_initialize();
				isAvailable = true;
				synchronized (this) {
					// Waits up to one second on this object's monitor before reporting, and
					// returns sooner if notified.
					wait(1000);
				}
			} catch (Throwable t) {
			} finally {
				// This runs even on failure, so initialization is tried only once and a failed
				// attempt stays unavailable.
				isInitialized = true;
			}
		}

		return isAvailable;
	}

	public String toString() {
		return "ICA";
	}
}
