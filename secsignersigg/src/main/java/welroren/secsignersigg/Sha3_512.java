/*
 * Gives HashAlgorithm SHA3-512's name, OID and XML URIs for its digest and its RSA, RSA-MGF1 and
 * ECDSA signatures.
 */
package welroren.secsignersigg;

/** SHA3-512 */
class Sha3_512 extends HashAlgorithm {
	public Sha3_512() {
		super("SHA3-512", "2.16.840.1.101.3.4.2.10",
			"http://www.w3.org/2007/05/xmldsig-more#sha3-512",
			"http://www.w3.org/2021/04/xmldsig-more#rsa-sha3-512",
			"http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1",
			"http://www.w3.org/2021/04/xmldsig-more#ecdsa-sha3-512", 2032);
	}
}
