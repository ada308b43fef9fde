package welroren.secsignersigg;

/**
 * Sends APDUs over an {@link ApduTransport}.
 */
interface ApduSender {
	void setTransport(ApduTransport transport);

	byte[] transmit(byte[] apdu, byte cla) throws ApduException;
}
