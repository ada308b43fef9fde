package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * The archive time stamps of an evidence record (RFC 4998) and the checks on them.
 */
abstract class EvidenceRecordBase {
	/** The archive time stamps of the first chain, oldest first. */
	protected ArchiveTimeStamp[] archiveTimeStamps;

	/**
	 * The leaves of the hash tree of archive time stamp index: HashValue to HashTreeNode.
	 */
	HashMap getNodesByHash(int index) throws ParseException {
		HashTreeRoot root = archiveTimeStamps[index].getRoot();
		if (null == root)
			throw new ParseException("Archive time stamp " + index + " has no hash tree.", 0);
		HashMap<HashValue, HashTreeNode> nodes = new HashMap<>();
		root.addLeaves(nodes);
		return nodes;
	}

	/**
	 * Checks archive time stamp index at the date: the first against the root hash of its hash tree,
	 * each later one (a renewal, RFC 4998 5.2) against the time stamp before it, through its own
	 * hash tree if it has one. The root hash is tried in its RFC 4998, alternative and fallback form.
	 *
	 * @param date the date the TSA certificate is validated at, null for now
	 * @param messages gets the results of the checks; may be null
	 * @param signatureIsAbsent not used by the check
	 */
	ArchiveTimeStampChainResult checkArchiveTimeStampChain(Date date, int index, ValidationContext context,
			int flags, Vector messages, boolean signatureIsAbsent) throws ParseException {
		ArchiveTimeStamp archiveTimeStamp = archiveTimeStamps[index];
		TimeStamp timeStamp = archiveTimeStamp.getTimeStamp();
		HashTreeRoot root = archiveTimeStamp.getRoot();
		byte[] previous = 0 == index ? null : archiveTimeStamps[index - 1].getTimeStamp().getBytes();
		Vector results = new Vector();
		Vector texts = new Vector();
		boolean valid = false;
		if (null == root) {
			valid = timeStamp.verify(previous, null, date, context, texts, new Vector(), new Vector(), results, flags,
				false, false);
		} else if (null != previous && !getNodesByHash(index).containsKey(hash(previous, root.getHashAlgorithm()))) {
			results.add(new VerificationResult(70, "Archive time stamp " + index + " does not cover the one before."));
		} else {
			RootHashNode rootHash = root.getRootHash();
			byte[][] forms = {rootHash.getHash(), rootHash.getAlternativeHash(), rootHash.getFallbackHash()};
			// Only the results of the form that verifies are kept, or those of the first if none does.
			for (int i = 0; !valid && i < forms.length; i++) {
				Vector formResults = new Vector();
				Vector formTexts = new Vector();
				valid = timeStamp.verify(null, forms[i], date, context, formTexts, new Vector(), new Vector(),
					formResults, flags, false, false);
				if (valid || 0 == i) {
					results = formResults;
					texts = formTexts;
				}
			}
		}
		if (null != messages) {
			messages.addAll(texts);
			messages.addAll(results);
		}
		return new ArchiveTimeStampChainResult(valid);
	}

	private static HashValue hash(byte[] data, HashAlgorithm algorithm) {
		algorithm.reset();
		algorithm.update(data);
		return new HashValue(algorithm.digest());
	}
}
