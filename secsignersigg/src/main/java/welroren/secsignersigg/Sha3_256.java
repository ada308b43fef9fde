/*
 * Gives HashAlgorithm SHA3-256's name, OID and XML URIs for its digest and its RSA, RSA-MGF1 and
 * ECDSA signatures.
 */
package welroren.secsignersigg;

/** SHA3-256 */
class Sha3_256 extends HashAlgorithm {
	public Sha3_256() {
		super("SHA3-256", "2.16.840.1.101.3.4.2.8",
			"http://www.w3.org/2007/05/xmldsig-more#sha3-256",
			"http://www.w3.org/2021/04/xmldsig-more#rsa-sha3-256",
			"http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1",
			"http://www.w3.org/2021/04/xmldsig-more#ecdsa-sha3-256", 2032);
	}
}
