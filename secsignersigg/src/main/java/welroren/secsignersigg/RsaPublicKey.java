/*
 * Keeps an RSA modulus and public exponent and turns them into a JCA PublicKey through the RSA
 * KeyFactory on each call, throwing GeneralSecurityException if the values are rejected.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

class RsaPublicKey {
	private final BigInteger modulus;
	private final BigInteger exponent;

	public RsaPublicKey(BigInteger modulus, BigInteger exponent) {
		this.modulus = modulus;
		this.exponent = exponent;
	}

	public PublicKey toPublicKey() throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}
}
