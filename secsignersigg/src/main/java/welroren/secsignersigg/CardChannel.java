package welroren.secsignersigg;

/**
 * A channel to a smart card: its key slots (certificates) and APDU exchange.
 */
interface CardChannel {
	CardSlot[] getSlots() throws CardException;

	byte[] exchange(byte[] commandApdu, boolean withLe) throws CardException;

	boolean isCardPresent() throws CardException;
}
