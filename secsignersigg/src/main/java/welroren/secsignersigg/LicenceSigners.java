package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Set;

/**
 * The maker's authorized licence signers.
 */
final class LicenceSigners {
	/**
	 * SHA-256 hashes (hex, lower case) of the certificates of the maker's authorized licence signers.
	 * The maker's signer certificates go here; none is known in this build, so no licence is accepted.
	 */
	private static final Set<String> AUTHORIZED = Collections.emptySet();

	private LicenceSigners() {
	}

	public static boolean isAuthorized(CardSlot certificate) {
		try {
			return AUTHORIZED.contains(Hex.toHexString(
				MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())).toLowerCase());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
