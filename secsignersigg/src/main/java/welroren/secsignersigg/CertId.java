package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * What OCSP matching reads of a certificate.
 */
interface CertId {
	BigInteger getSerialNumber();

	DistinguishedName getIssuerName();

	byte[] getEncoded();
}
