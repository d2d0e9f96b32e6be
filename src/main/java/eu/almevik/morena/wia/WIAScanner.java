/*
 * Runs each WIA scanner transfer on a new thread per startTransfer call, passes the base class's
 * showUI flag to the native transfer and reports failures to the listener. It also stores the scan
 * settings.
 */
package eu.almevik.morena.wia;

import eu.almevik.morena.MorenaException;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TransferDoneListener;

/**
 * WIA+ implementation of {@link Scanner}
 */
public class WIAScanner extends WIADevice implements Scanner, Runnable {

	private native void _transfer(long handle, boolean showUI) throws MorenaException;

	private int bitDepth = 8;
	private int resolution = 150;
	/**
	 * The frame values stay -1 until setFrame is called.
	 */
	private int x = -1, y = -1, width = -1, height = -1;

	WIAScanner(String name, long handle, String UID) {
		super(name, handle, UID);
	}

	@Override
	public void run() {
		try {
			_transfer(handle, showUI);
		} catch (MorenaException m) {
			// A MorenaException keeps its error code; any other Throwable becomes code -1 with its
			// toString text.
			transferDoneListener.transferFailed(m.getErrorCode(), m.getMessage());
		} catch (Throwable t) {
			transferDoneListener.transferFailed(-1, t.toString());
		}
	}

	public void startTransfer(boolean showUI, TransferDoneListener listener) throws Exception {
		super.startTransfer(showUI, listener);
		new Thread(this).start();
	}

	/**
	 * Each setter stores its value as given, with no range checks.
	 */
	public void setMode(int depth) {
		bitDepth = depth;
	}

	public void setResolution(int dpi) {
		resolution = dpi;
	}

	public void setFrame(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
