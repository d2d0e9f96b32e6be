package eu.almevik.morena;

/**
 * A failure of the image service, with its error code.
 */
public class MorenaException extends Exception {
	private final int errorCode;

	public MorenaException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
