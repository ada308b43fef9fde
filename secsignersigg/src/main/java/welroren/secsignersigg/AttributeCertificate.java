package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509AttributeCertificateHolder;

/**
 * An X.509 attribute certificate (RFC 5755), such as a XAdES certified role, parsed by BouncyCastle.
 */
class AttributeCertificate implements CertId {
	private final X509AttributeCertificateHolder certificate;

	public AttributeCertificate(byte[] der) throws IOException {
		certificate = new X509AttributeCertificateHolder(der);
	}

	/**
	 * The serial number in the holder's baseCertificateID: the serial of the public key certificate
	 * the attribute certificate was issued for; null if the holder is not named that way.
	 */
	public BigInteger getIssuerId() {
		IssuerSerial holder = certificate.toASN1Structure().getAcinfo().getHolder().getBaseCertificateID();
		return null == holder ? null : holder.getSerial().getValue();
	}

	@Override
	public BigInteger getSerialNumber() {
		return certificate.getSerialNumber();
	}

	/** The first name of the issuer (AttCertIssuer), null if it has none. */
	@Override
	public DistinguishedName getIssuerName() {
		X500Name[] names = certificate.getIssuer().getNames();
		try {
			return 0 == names.length ? null : new DistinguishedName(new X500Principal(names[0].getEncoded()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] getEncoded() {
		try {
			return certificate.getEncoded();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
