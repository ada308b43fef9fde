package welroren.secsignersigg;

/** A certificate that could not be validated. */
class CertValidationException extends VerificationException {
	public CertValidationException(String message) {
		super(message);
	}
}
