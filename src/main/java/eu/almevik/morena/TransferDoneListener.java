/*
 * Hears how a transfer ended: its file, or a failure code and message.
 */
package eu.almevik.morena;

import java.io.File;

public interface TransferDoneListener {
	void transferDone(File file);

	void transferFailed(int code, String message);
}
