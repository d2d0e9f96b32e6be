/*
 * Drives a native scanner handle: it is initialized natively on construction, and each transfer
 * runs on its own thread that reports failures to the listener. It also holds the bit depth,
 * resolution and frame settings.
 */
package eu.almevik.morena.ica;

import eu.almevik.morena.MorenaException;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TransferDoneListener;

/**
 * MacOS implementation of {@link Scanner}
 */
public class ICAScanner extends ICADevice implements Scanner, Runnable {
	private native void _initialize(long handle);
	private native void _transfer(long handle) throws MorenaException;

	private int bitDepth = 8;
	private int resolution = 150;
	/**
	 * The frame values stay -1 until setFrame is called.
	 */
	private int x = -1, y = -1, width = -1, height = -1;

	ICAScanner(String name, long handle) {
		super(name, handle);
		_initialize(handle);
	}

	public void run() {
		try {
			_transfer(handle);
		} catch (MorenaException m) {
			// A MorenaException keeps its error code; any other Throwable becomes code -1 with its
			// toString text.
			transferDoneListener.transferFailed(m.getErrorCode(), m.getMessage());
		} catch (Throwable t) {
			transferDoneListener.transferFailed(-1, t.toString());
		}
	}

	@Override
	public void startTransfer(boolean showUI, TransferDoneListener listener) throws Exception {
		super.startTransfer(showUI, listener);
		new Thread(this).start();
	}

	/**
	 * Each setter stores its value as given and checks no range.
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
