package welroren.secsignersigg;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * An OCSP response (RFC 6960), parsed by BouncyCastle.
 */
class OcspResponse {
	private final OCSPResp response;

	/**
	 * @param response the OCSPResponse SEQUENCE
	 * @param flag read by no caller (all pass false)
	 */
	public OcspResponse(Asn1Object response, boolean flag) throws IOException {
		this.response = new OCSPResp(response.getEncoded());
	}

	/** The single responses of a basic response; null if there are none. */
	public SingleResponse[] getSingleResponses() {
		Object basic;
		try {
			basic = response.getResponseObject();
		} catch (OCSPException e) {
			Log.debug("OCSP response has no readable basic response: " + e.getMessage());
			return null;
		}
		if (!(basic instanceof BasicOCSPResp))
			return null;
		SingleResp[] responses = ((BasicOCSPResp) basic).getResponses();
		if (0 == responses.length)
			return null;
		SingleResponse[] singleResponses = new SingleResponse[responses.length];
		for (int i = 0; i < responses.length; i++)
			singleResponses[i] = new SingleResponse(responses[i]);
		return singleResponses;
	}

	public byte[] getEncoded() {
		try {
			return response.getEncoded();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "OCSP response (status " + response.getStatus() + ")";
	}
}
