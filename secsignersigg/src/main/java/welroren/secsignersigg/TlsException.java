package welroren.secsignersigg;

/**
 * A TLS connection could not be set up.
 */
class TlsException extends Exception {
	public TlsException(String message, Throwable cause) {
		super(message, cause);
	}
}
