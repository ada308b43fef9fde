package welroren.secsignersigg;

/**
 * The driver of a card reader with an inserted card.
 */
interface SmartCardDriver {
	/** The certificates of the card's key slots. */
	CardSlot[] getSlots() throws CardException;

	/** Sends a command APDU and returns the response APDU (data and status word). */
	byte[] exchange(byte[] commandApdu, boolean withLe) throws CardException;

	boolean isCardPresent();
}
