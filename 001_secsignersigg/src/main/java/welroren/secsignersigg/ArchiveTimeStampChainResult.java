package welroren.secsignersigg;

import java.util.Vector;

/**
 * The result of checking one archive time stamp of the chain.
 */
class ArchiveTimeStampChainResult {
	private final boolean valid;
	private final Vector results;

	/**
	 * @param results the VerificationResults of the checks
	 */
	public ArchiveTimeStampChainResult(boolean valid, Vector results) {
		this.valid = valid;
		this.results = results;
	}

	public boolean isValid() {
		return valid;
	}

	public Vector getResults() {
		return results;
	}
}
