package welroren.secsignersigg;

/**
 * The client's configuration for checking server certificate chains: the trusted root certificates.
 */
class ClientConfig {
	private final CardSlot[] trustedRoots;

	public ClientConfig(CardSlot[] trustedRoots) {
		this.trustedRoots = trustedRoots;
	}

	public CardSlot[] getTrustedRoots() {
		return trustedRoots;
	}
}
