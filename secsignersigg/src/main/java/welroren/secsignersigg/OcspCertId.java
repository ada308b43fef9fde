package welroren.secsignersigg;

import java.math.BigInteger;

import org.bouncycastle.cert.ocsp.CertificateID;

/**
 * The CertID of an OCSP single response: hash algorithm, issuer name hash and serial number.
 */
class OcspCertId {
	private final CertificateID certId;

	OcspCertId(CertificateID certId) {
		this.certId = certId;
	}

	public BigInteger getSerialNumber() {
		return certId.getSerialNumber();
	}

	public AlgorithmIdentifier getHashAlgorithm() {
		return new AlgorithmIdentifier(new ObjectIdentifier(certId.getHashAlgOID().getId()), null);
	}

	public byte[] getIssuerNameHash() {
		return certId.getIssuerNameHash();
	}
}
