/*
 * Gives HashAlgorithm SHA-384's name, OID and XML URIs for its digest and its RSA, RSA-MGF1 and
 * ECDSA signatures.
 */
package welroren.secsignersigg;

/** SHA-384 */
class Sha384 extends HashAlgorithm {
	public Sha384() {
		super("SHA-384", "2.16.840.1.101.3.4.2.2",
			"http://www.w3.org/2001/04/xmldsig-more#sha384",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",
			"http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", 2032);
	}
}
