package welroren.secsignersigg;

/**
 * The result of checking one archive time stamp of the chain; its check results go to the
 * caller's messages.
 */
class ArchiveTimeStampChainResult {
	private final boolean valid;

	public ArchiveTimeStampChainResult(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}
}
