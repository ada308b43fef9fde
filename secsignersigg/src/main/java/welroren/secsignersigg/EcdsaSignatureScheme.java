/*
 * Verifies ECDSA signatures given as the integers r and s over an already computed hash. It also
 * dates the end of suitability by key size.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

class EcdsaSignatureScheme extends SignatureScheme {
	private final EcCurve curve;

	public EcdsaSignatureScheme(EcCurve curve) {
		this.curve = curve;
	}

	@Override
	public String getName() {
		return "ECDSA";
	}

	@Override
	public Date getExpirationInfo(int bits, int keyBits) {
		// The year steps with bits, for example 160 bits gives the end of 2009, 224 gives 2022 and
		// 256 gives 2035.
		return endOfYear(bits < 192 ? 2009 : bits < 224 ? 2015 : bits < 250 ? 2022 : 2035);
	}

	/** Verifies the signature (r, s) over a hash with the key. */
	public boolean verify(BigInteger r, BigInteger s, byte[] hash, EcKeyParams key) {
		try {
			// r and s are packed into a DER SEQUENCE of two INTEGERs, the signature form the JCA
			// verifier expects, and NONEwithECDSA takes the hash as given without hashing it
			// again.
			ASN1EncodableVector rs = new ASN1EncodableVector();
			rs.add(new ASN1Integer(r));
			rs.add(new ASN1Integer(s));
			Signature verifier = Signature.getInstance("NONEwithECDSA");
			verifier.initVerify(key.getPublicKey());
			verifier.update(hash);
			return verifier.verify(new DERSequence(rs).getEncoded("DER"));
		} catch (GeneralSecurityException | IOException e) {
			// Any provider or encoding failure is logged and reported as a failed verification
			// instead of being thrown.
			Log.debug("ECDSA signature on curve " + curve.getField().bitLength() + " bits not verified: " + e);
			return false;
		}
	}
}
