/*
 * Drives a native camera handle: it is initialized natively on construction, and each transfer
 * runs on a new thread that reports any failure to the listener.
 */
package eu.almevik.morena.ica;

import eu.almevik.morena.Camera;
import eu.almevik.morena.MorenaException;
import eu.almevik.morena.TransferDoneListener;

/**
 * MacOS implementation of {@link Camera}
 */
public class ICACamera extends ICADevice implements Camera, Runnable {
	private native void _initialize(long handle);
	private native void _transfer(long handle) throws MorenaException;

	ICACamera(String name, long handle) {
		super(name, handle);
		_initialize(handle);
	}

	public void run() {
		try {
			_transfer(handle);
		} catch (MorenaException m) {
			// A MorenaException keeps its own error code; any other Throwable becomes code -1 with
			// its toString text.
			transferDoneListener.transferFailed(m.getErrorCode(), m.getMessage());
		} catch (Throwable t) {
			transferDoneListener.transferFailed(-1, t.toString());
		}
	}

	@Override
	public void startTransfer(boolean showUI, TransferDoneListener listener) throws Exception {
		super.startTransfer(showUI, listener);
		// Each call starts one new thread, so the caller returns before the native transfer
		// finishes.
		new Thread(this).start();
	}
}
