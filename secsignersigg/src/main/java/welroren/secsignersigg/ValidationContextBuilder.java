package welroren.secsignersigg;

/**
 * Builds the validation settings for a client configuration.
 */
class ValidationContextBuilder {
	private final ClientConfig config;

	public ValidationContextBuilder(ClientConfig config) {
		this.config = config;
	}

	public ValidationSettings build() {
		return new ValidationSettings(config.getTrustedRoots());
	}
}
