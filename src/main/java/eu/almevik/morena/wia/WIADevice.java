package eu.almevik.morena.wia;

import eu.almevik.morena.DeviceBase;

import java.io.File;

/**
 * WIA+ implementation of {@link Device}
 */
public class WIADevice extends DeviceBase {
	private native void _release(long handle) throws Exception;

	protected void fireTransferDone(String path, String type) {
		// Append the image type to the transferred file as its extension
		final File src = new File(path);
		final File dest = new File(path + "." + type);
		src.renameTo(dest);
		super.fireTransferDone(dest.getAbsolutePath());
	}

	String UID;
	boolean available;

	WIADevice(String name, long handle, String UID) {
		super(name, handle);

		this.UID = UID;
		// A new device starts available; WIAManager clears and restores this mark on each poll.
		this.available = true;
	}

	void release() {
		try {
			_release(handle);
		} catch (Exception e) {
		}
	}
}
