/*
 * Wraps an EC public key together with its curve, which the constructor works out once. It reads
 * the named-curve OID from the key's X.509 SubjectPublicKeyInfo encoding and passes it, with the
 * key's explicit parameters, to EcCurve. The getters then give the key, the curve, the order's bit
 * length and the affine public point.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * The parameters and public point of an EC key.
 */
class EcKeyParams {
	private final ECPublicKey key;
	private final EcCurve curve;

	public EcKeyParams(ECPublicKey key) throws IOException {
		this.key = key;
		Object parameters = SubjectPublicKeyInfo.getInstance(key.getEncoded()).getAlgorithm().getParameters();
		// The OID content is passed only when the algorithm parameters are a named-curve OID; for
		// explicitly encoded parameters it is null.
		byte[] oid = parameters instanceof ASN1ObjectIdentifier
			? new ObjectIdentifier(((ASN1ObjectIdentifier) parameters).getId()).getContent() : null;
		curve = new EcCurve(key.getParams(), oid);
	}

	public EcCurve getCurve() {
		return curve;
	}

	public ECPublicKey getPublicKey() {
		return key;
	}

	/** The key size: the bit length of the curve order. */
	public int getKeyBits() {
		return key.getParams().getOrder().bitLength();
	}

	public BigInteger getPublicX() {
		return key.getW().getAffineX();
	}

	public BigInteger getPublicY() {
		return key.getW().getAffineY();
	}
}
