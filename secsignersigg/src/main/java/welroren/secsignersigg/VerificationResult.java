package welroren.secsignersigg;

/**
 * One result of a verification: a numeric code and an optional text.
 */
class VerificationResult {
	private final int code;
	private final String text;

	public VerificationResult(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public VerificationResult(int code) {
		this(code, null);
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return null == text ? Integer.toString(code) : code + ": " + text;
	}
}
