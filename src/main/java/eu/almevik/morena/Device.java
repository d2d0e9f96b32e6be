package eu.almevik.morena;

/**
 * A scanner or camera of the platform's image service. Its toString() is its name.
 */
public interface Device {
	/**
	 * Starts getting an image; the listener hears how it ended.
	 */
	void startTransfer(boolean showUI, TransferDoneListener listener) throws Exception;
}
