package welroren.secsignersigg;

import java.util.HashMap;

/**
 * OCSP responses (DER) kept under the encoding of the certificate whose status they give.
 */
class CertStatusStore {
	private final HashMap<HashValue,byte[]> responses = new HashMap<HashValue,byte[]>();

	public synchronized void store(byte[] certificateDer, byte[] ocspResponseDer) {
		responses.put(new HashValue(certificateDer), ocspResponseDer);
	}
}
