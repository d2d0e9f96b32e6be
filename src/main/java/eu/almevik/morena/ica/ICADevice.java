/*
 * Turns each transferred file name into an absolute path under IMAGE_DIR before the base class
 * reports it.
 */
package eu.almevik.morena.ica;

import eu.almevik.morena.DeviceBase;

import java.io.File;

/**
 * MacOS implementation of {@link Device}
 */
public class ICADevice extends DeviceBase {
	@Override
	protected void fireTransferDone(String filename) {
		// For example, "scan1.jpg" becomes the absolute path of IMAGE_DIR/scan1.jpg.
		super.fireTransferDone(new File(IMAGE_DIR, filename).getAbsolutePath());
	}

	ICADevice(String name, long handle) {
		super(name, handle);
	}
}
