package welroren.secsignersigg;

/**
 * A smart card could not be reached or did not answer.
 */
class CardException extends Exception {
	public CardException(String message) {
		super(message);
	}
}
