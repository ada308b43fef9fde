package welroren.secsignersigg;

import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * One certificate status of an OCSP response.
 */
class SingleResponse {
	private final SingleResp response;

	SingleResponse(SingleResp response) {
		this.response = response;
	}

	public OcspCertId getCertId() {
		return new OcspCertId(response.getCertID());
	}
}
