/*
 * Names the RSA scheme, maps a modulus size to the end of the year after which it stops counting
 * as suitable, and verifies RSA signatures given only the hash, with PKCS#1 v1.5 or PSS padding.
 */
package welroren.secsignersigg;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

class RsaSignatureScheme extends SignatureScheme {
	@Override
	public String getName() {
		return "RSA";
	}

	@Override
	public Date getExpirationInfo(int bits, int keyBits) {
		// Only bits decides: 2048 is under 3000, so the result is the end of 2030; 4096 gives
		// 2035.
		return endOfYear(bits < 1024 ? 2009 : bits < 1900 ? 2015 : bits < 3000 ? 2030 : 2035);
	}

	/**
	 * Verifies an RSA signature over a hash.
	 *
	 * @param pssSaltLength 0 for PKCS#1 v1.5, else the RSA-PSS salt length (MGF1 with the same hash)
	 * @param hashName the JCA name of the hash, e.g. "SHA-256"
	 */
	public static boolean verify(byte[] signature, byte[] hash, int pssSaltLength, String hashName,
			RsaPublicKey key) {
		try {
			if (0 == pssSaltLength) {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, key.toPublicKey());
				AlgorithmIdentifier algorithm = new DefaultDigestAlgorithmIdentifierFinder().find(hashName);
				// Rebuilds the DigestInfo the signer padded, with explicit NULL parameters, to
				// compare against the recovered block byte for byte.
				byte[] expected = new DigestInfo(new AlgorithmIdentifier(algorithm.getAlgorithm(), DERNull.INSTANCE),
					hash).getEncoded("DER");
				return MessageDigest.isEqual(expected, cipher.doFinal(signature));
			}
			// NONEwithRSASSA-PSS takes the finished hash instead of hashing it again; trailer
			// field 1 is the standard value.
			Signature verifier = Signature.getInstance("NONEwithRSASSA-PSS", HashAlgorithm.PROVIDER);
			verifier.setParameter(new PSSParameterSpec(hashName, "MGF1", new MGF1ParameterSpec(hashName),
				pssSaltLength, 1));
			verifier.initVerify(key.toPublicKey());
			verifier.update(hash);
			return verifier.verify(signature);
		} catch (GeneralSecurityException | java.io.IOException e) {
			// Any crypto or encoding failure yields false, not an exception.
			Log.debug("RSA signature not verified: " + e);
			return false;
		}
	}
}
