package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;

/**
 * The curve of an EC key.
 */
class EcCurve {
	private final ECParameterSpec spec;
	private final byte[] encodedOid;

	public EcCurve(ECParameterSpec spec, byte[] encodedOid) {
		this.spec = spec;
		this.encodedOid = encodedOid;
	}

	/** The content octets of the named curve's OID, or null for explicit parameters. */
	public byte[] getEncodedOid() {
		return encodedOid;
	}

	/** The field: the prime p, or the reduction polynomial of a binary field. */
	public BigInteger getField() {
		return spec.getCurve().getField() instanceof ECFieldFp
			? ((ECFieldFp) spec.getCurve().getField()).getP()
			: ((ECFieldF2m) spec.getCurve().getField()).getReductionPolynomial();
	}
}
