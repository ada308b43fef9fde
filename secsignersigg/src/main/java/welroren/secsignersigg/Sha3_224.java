/*
 * Gives HashAlgorithm SHA3-224's name, OID and XML URIs for its digest and its RSA, RSA-MGF1 and
 * ECDSA signatures.
 */
package welroren.secsignersigg;

/** SHA3-224 */
class Sha3_224 extends HashAlgorithm {
	public Sha3_224() {
		super("SHA3-224", "2.16.840.1.101.3.4.2.7",
			"http://www.w3.org/2007/05/xmldsig-more#sha3-224",
			"http://www.w3.org/2021/04/xmldsig-more#rsa-sha3-224",
			"http://www.w3.org/2007/05/xmldsig-more#sha3-224-rsa-MGF1",
			"http://www.w3.org/2021/04/xmldsig-more#ecdsa-sha3-224", 2032);
	}
}
