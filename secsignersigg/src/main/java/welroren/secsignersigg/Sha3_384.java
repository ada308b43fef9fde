/*
 * Gives HashAlgorithm SHA3-384's name, OID and XML URIs for its digest and its RSA, RSA-MGF1 and
 * ECDSA signatures.
 */
package welroren.secsignersigg;

/** SHA3-384 */
class Sha3_384 extends HashAlgorithm {
	public Sha3_384() {
		super("SHA3-384", "2.16.840.1.101.3.4.2.9",
			"http://www.w3.org/2007/05/xmldsig-more#sha3-384",
			"http://www.w3.org/2021/04/xmldsig-more#rsa-sha3-384",
			"http://www.w3.org/2007/05/xmldsig-more#sha3-384-rsa-MGF1",
			"http://www.w3.org/2021/04/xmldsig-more#ecdsa-sha3-384", 2032);
	}
}
