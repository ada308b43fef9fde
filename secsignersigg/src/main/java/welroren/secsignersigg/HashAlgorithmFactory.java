/*
 * Looks up hash algorithms by OID, name or XMLDSig URI. Each lookup scans a fixed list of ten
 * implementations in order, returns the first match and otherwise throws
 * UnsupportedAlgorithmException.
 */
package welroren.secsignersigg;

/**
 * Finds a hash algorithm by OID or by XMLDSig DigestMethod URI.
 */
final class HashAlgorithmFactory {
	private HashAlgorithmFactory() {
	}

	/**
	 * New instances are built on every call, so each lookup returns its own digest object, whose
	 * reset and update state no other caller shares.
	 */
	private static HashAlgorithm[] all() {
		return new HashAlgorithm[] {new Sha1(), new Sha224(), new Sha256(), new Sha384(), new Sha512(),
			new RipeMd160(), new Sha3_224(), new Sha3_256(), new Sha3_384(), new Sha3_512()};
	}

	public static HashAlgorithm getByOid(String oid) throws UnsupportedAlgorithmException {
		for (HashAlgorithm algorithm : all())
			if (algorithm.getOid().equals(oid))
				return algorithm;
		// A null OID matches nothing and ends up here.
		throw new UnsupportedAlgorithmException("Unsupported hash algorithm OID " + oid);
	}

	public static HashAlgorithm getInstance(String oid) throws UnsupportedAlgorithmException {
		return getByOid(oid);
	}

	/** By OID, or by a name such as "sha256" or "SHA-256" (case and '-' ignored). */
	public static HashAlgorithm getByOidOrName(String oidOrName) throws UnsupportedAlgorithmException {
		for (HashAlgorithm algorithm : all())
			if (algorithm.getOid().equals(oidOrName)
				|| algorithm.getName().replace("-", "").equalsIgnoreCase(oidOrName.replace("-", "")))
				return algorithm;
		throw new UnsupportedAlgorithmException("Unsupported hash algorithm " + oidOrName);
	}

	public static HashAlgorithm getByUri(String uri) throws UnsupportedAlgorithmException {
		for (HashAlgorithm algorithm : all())
			if (algorithm.getAlgorithmUri().equals(uri))
				return algorithm;
		throw new UnsupportedAlgorithmException("Unsupported digest method " + uri);
	}
}
