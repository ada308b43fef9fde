package welroren.secsignersigg;

/**
 * An APDU or a signing request failed; the code is a CT-API or SecPKI status code, 0 if none.
 */
class ApduException extends Exception {
	private final int code;

	public ApduException(String message) {
		this(0, message);
	}

	public ApduException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
