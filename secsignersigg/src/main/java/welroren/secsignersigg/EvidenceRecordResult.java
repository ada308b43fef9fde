package welroren.secsignersigg;

import java.util.Date;

import javax.swing.tree.TreePath;

/**
 * The result of verifying an evidence record.
 */
class EvidenceRecordResult {
	private final ArchiveTimeStampChainResult[] chainResults;
	private final HashValue signatureHash;
	private final HashValue signatureTimeStampHash;
	private final HashValue overHash;
	private final HashValue archiveHash;
	private final TreePath path;
	private final HashTree hashTree;
	private String message;
	private final boolean valid;
	private final Date timeOfEvidence;

	/**
	 * @param chainResults the results of the archive time stamps, null if they were not checked
	 * @param signatureHash the hash looked up as the signature, null if none
	 * @param signatureTimeStampHash the hash looked up as the signature time stamp, null if none
	 * @param overHash the hash looked up as the overhash, null if none
	 * @param archiveHash the hash looked up as the archive data, null if none
	 * @param path the path from the root of the hash tree to the signature, null if not found
	 * @param hashTree the hash tree of the first archive time stamp
	 * @param timeOfEvidence the generation time of the first archive time stamp, null if unproven
	 */
	public EvidenceRecordResult(ArchiveTimeStampChainResult[] chainResults, HashValue signatureHash,
			HashValue signatureTimeStampHash, HashValue overHash, HashValue archiveHash, TreePath path,
			HashTree hashTree, String message, boolean valid, Date timeOfEvidence) {
		this.chainResults = chainResults;
		this.signatureHash = signatureHash;
		this.signatureTimeStampHash = signatureTimeStampHash;
		this.overHash = overHash;
		this.archiveHash = archiveHash;
		this.path = path;
		this.hashTree = hashTree;
		this.message = message;
		this.valid = valid;
		this.timeOfEvidence = timeOfEvidence;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isValid() {
		return valid;
	}

	public TreePath getPath() {
		return path;
	}

	public Date getTimeOfEvidence() {
		return timeOfEvidence;
	}

	@Override
	public String toString() {
		return (valid ? "valid: " : "not valid: ") + message;
	}
}
