package eu.almevik.morena;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The platform's image service and its devices.
 */
public abstract class Manager {
	/**
	 * Set to have device changes traced on System.err.
	 */
	public static boolean debug = false;

	static {
		// Without the native layer each manager's _initialize throws, and available() answers false.
		try {
			System.loadLibrary("imaging");
		} catch (Throwable t) {
		}
	}

	public interface DeviceListChangedListener {
		void deviceListChanged();
	}

	private List<DeviceListChangedListener> listeners = new CopyOnWriteArrayList<DeviceListChangedListener>();

	public void addDeviceListChangedListener(DeviceListChangedListener listener) {
		listeners.add(listener);
	}

	protected void fireDeviceListChanged() {
		for (DeviceListChangedListener listener : listeners) {
			listener.deviceListChanged();
		}
	}

	public abstract List<? extends Device> listDevices();

	public abstract boolean available();
}
