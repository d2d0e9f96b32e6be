package eu.almevik.morena;

import java.io.File;

/**
 * What every platform's device shares: its name, its native handle and the transfer under way.
 */
public class DeviceBase implements Device {
	/**
	 * The folder where ICA transfers land.
	 */
	protected static final String IMAGE_DIR = System.getProperty("java.io.tmpdir");

	private final String name;
	public final long handle;
	protected boolean showUI;
	protected TransferDoneListener transferDoneListener;

	protected DeviceBase(String name, long handle) {
		this.name = name;
		this.handle = handle;
	}

	/**
	 * Keeps showUI and the listener; the platform's device starts the transfer itself.
	 */
	public void startTransfer(boolean showUI, TransferDoneListener listener) throws Exception {
		this.showUI = showUI;
		transferDoneListener = listener;
	}

	protected void fireTransferDone(String path) {
		transferDoneListener.transferDone(new File(path));
	}

	public String toString() {
		return name;
	}
}
