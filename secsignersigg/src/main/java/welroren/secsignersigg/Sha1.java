/*
 * Gives HashAlgorithm SHA-1's name, OID and XML URIs for its digest and RSA, RSA-MGF1 and ECDSA
 * signatures.
 */
package welroren.secsignersigg;

/** SHA-1 */
class Sha1 extends HashAlgorithm {
	public Sha1() {
		super("SHA-1", "1.3.14.3.2.26",
			"http://www.w3.org/2000/09/xmldsig#sha1",
			"http://www.w3.org/2000/09/xmldsig#rsa-sha1",
			"http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", 2015);
	}
}
