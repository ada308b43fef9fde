/*
 * Gives HashAlgorithm RIPEMD160's name, OID and XML URIs for its digest and its RSA, RSA-MGF1 and
 * ECDSA signatures.
 */
package welroren.secsignersigg;

/** RIPEMD160 */
class RipeMd160 extends HashAlgorithm {
	public RipeMd160() {
		super("RIPEMD160", "1.3.36.3.2.1",
			"http://www.w3.org/2001/04/xmlenc#ripemd160",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160",
			"http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1",
			"http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160", 2010);
	}
}
