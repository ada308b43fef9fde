/*
 * Wraps one X.509 certificate parsed from DER and answers what other code asks of it: subject and
 * issuer names, serial, DNS alternative names and the RSA or EC public key material. The key
 * getters check the key type on each call and return null or 0 for the other type. Equality
 * follows the certificate itself.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.x509.GeneralName;

/**
 * An X.509 certificate, such as the certificate of a card's key slot, parsed by java.security.cert.
 */
class CardSlot implements CertId {
	private final X509Certificate certificate;

	public CardSlot(byte[] der) throws CertificateException {
		certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(der));
	}

	public CardSlot(Asn1Object sequence) throws CertificateException {
		// Re-encodes the decoded sequence to DER and parses that, so a malformed certificate fails
		// here with a CertificateException.
		this(sequence.getEncoded());
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	@Override
	public byte[] getEncoded() {
		try {
			return certificate.getEncoded();
		} catch (CertificateException e) {
			throw new IllegalStateException(e);
		}
	}

	public DistinguishedName getSubject() {
		return new DistinguishedName(certificate.getSubjectX500Principal());
	}

	public DistinguishedName getSubjectName() {
		return getSubject();
	}

	@Override
	public DistinguishedName getIssuerName() {
		return new DistinguishedName(certificate.getIssuerX500Principal());
	}

	@Override
	public BigInteger getSerialNumber() {
		return certificate.getSerialNumber();
	}

	/** The DNS names among the subject alternative names. */
	public List<String> getSubjectAltNames() {
		List<String> names = new ArrayList<>();
		try {
			// Each entry is a two-element list of type number and value. The result is null when
			// the extension is absent.
			Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
			if (null != altNames)
				for (List<?> altName : altNames)
					if (Integer.valueOf(GeneralName.dNSName).equals(altName.get(0)))
						names.add((String) altName.get(1));
		} catch (CertificateException e) {
			// A malformed extension is logged, and the empty list is returned.
			Log.exception(e);
		}
		return names;
	}

	/** The EC key parameters, or null if the key is not an EC key. */
	public EcKeyParams getKeyParams() {
		if (!(certificate.getPublicKey() instanceof ECPublicKey))
			return null;
		try {
			// An IOException while reading the EC parameters is rethrown unchecked.
			return new EcKeyParams((ECPublicKey) certificate.getPublicKey());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The RSA modulus, or null if the key is not an RSA key. */
	public byte[] getModulusBytes() {
		// BigInteger.toByteArray is two's complement, so a 2048-bit modulus with its top bit set
		// comes back as 257 bytes with a leading zero.
		return certificate.getPublicKey() instanceof RSAPublicKey
			? ((RSAPublicKey) certificate.getPublicKey()).getModulus().toByteArray() : null;
	}

	public byte[] getExponentBytes() {
		return certificate.getPublicKey() instanceof RSAPublicKey
			? ((RSAPublicKey) certificate.getPublicKey()).getPublicExponent().toByteArray() : null;
	}

	/** The RSA key size in bytes, 0 if there is no RSA key. */
	public int getKeyBytes() {
		// Rounds the bit length up to whole bytes, so 2048 bits give 256 and 2049 bits give 257.
		return certificate.getPublicKey() instanceof RSAPublicKey
			? (((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength() + 7) / 8 : 0;
	}

	@Override
	public boolean equals(Object o) {
		// X509Certificate equality compares the encoded certificates, and hashCode delegates to
		// the same certificate, keeping the two consistent.
		return o instanceof CardSlot && certificate.equals(((CardSlot) o).certificate);
	}

	@Override
	public int hashCode() {
		return certificate.hashCode();
	}

	@Override
	public String toString() {
		return certificate.getSubjectX500Principal().getName() + " (serial " + getSerialNumber()
			+ ", issuer " + certificate.getIssuerX500Principal().getName() + ")";
	}
}
