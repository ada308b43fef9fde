/*
 * Gives HashAlgorithm SHA-512's name, OID and XML URIs for its digest and RSA, RSA-MGF1 and ECDSA
 * signatures.
 */
package welroren.secsignersigg;

/** SHA-512 */
class Sha512 extends HashAlgorithm {
	public Sha512() {
		super("SHA-512", "2.16.840.1.101.3.4.2.3",
			"http://www.w3.org/2001/04/xmlenc#sha512",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
			"http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", 2032);
	}
}
