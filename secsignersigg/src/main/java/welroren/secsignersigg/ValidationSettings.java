package welroren.secsignersigg;

/**
 * The trusted root certificates a ValidationContext validates against.
 */
class ValidationSettings {
	private final CardSlot[] trustedRoots;

	public ValidationSettings(CardSlot[] trustedRoots) {
		this.trustedRoots = trustedRoots;
	}

	public CardSlot[] getTrustedRoots() {
		return trustedRoots;
	}
}
