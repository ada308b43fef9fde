/*
 * Gives HashAlgorithm SHA-224's name, OID and XML URIs for its digest and its RSA, RSA-MGF1 and
 * ECDSA signatures.
 */
package welroren.secsignersigg;

/** SHA-224 */
class Sha224 extends HashAlgorithm {
	public Sha224() {
		super("SHA-224", "2.16.840.1.101.3.4.2.4",
			"http://www.w3.org/2001/04/xmldsig-more#sha224",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha224",
			"http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", 2015);
	}
}
