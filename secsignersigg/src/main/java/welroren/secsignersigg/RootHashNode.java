package welroren.secsignersigg;

/**
 * The node whose hash a time stamp covers, in the forms a verifier tries one after the other.
 * HashTreeRoot is the one implementation.
 */
interface RootHashNode {
	/** The hash as RFC 4998 computes it. */
	byte[] getHash();

	/** The hash where a list that already holds the hash from below does not get it a second time. */
	byte[] getAlternativeHash();

	/** The hash where a single hash value stands for itself instead of being hashed again. */
	byte[] getFallbackHash();
}
