/*
 * Gives HashAlgorithm SHA-256's name, OID and XML URIs for its digest and RSA, RSA-MGF1 and ECDSA
 * signatures.
 */
package welroren.secsignersigg;

/** SHA-256 */
class Sha256 extends HashAlgorithm {
	public Sha256() {
		super("SHA-256", "2.16.840.1.101.3.4.2.1",
			"http://www.w3.org/2001/04/xmlenc#sha256",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
			"http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", 2032);
	}
}
