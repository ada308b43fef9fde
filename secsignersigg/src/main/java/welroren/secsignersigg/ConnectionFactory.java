package welroren.secsignersigg;

/**
 * Factory interface for creating connections and signers.
 */
interface ConnectionFactory
{
	/**
	 * Create a connection object.
	 */
	CardConnection createConnection(CardSlot slot, int heartbeat
									, int defaultDialogTimeout, String nonHwPin
									, boolean forceExclusive
									, boolean isGuiRequest
									);//createConnection()

	/**
	 * Create a signer object.
	 */
	Signer createSigner(String pin, String slot);
}//interface ConnectionFactory
