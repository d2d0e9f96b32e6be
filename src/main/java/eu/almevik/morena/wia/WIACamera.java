/*
 * Runs each WIA camera transfer on a new thread per startTransfer call, passes the base class's
 * showUI flag to the native transfer and reports any failure to the listener.
 */
package eu.almevik.morena.wia;

import eu.almevik.morena.Camera;
import eu.almevik.morena.MorenaException;
import eu.almevik.morena.TransferDoneListener;

/**
 * WIA+ implementation of {@link Camera}
 */
public class WIACamera extends WIADevice implements Camera, Runnable {
	private native void _transfer(long handle, boolean showUI) throws MorenaException;

	WIACamera(String name, long handle, String UID) {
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
}
