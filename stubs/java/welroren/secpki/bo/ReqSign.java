// A stand-in for the outside class welroren.secpki.bo.ReqSign (a sign request of the SecPKI API); only the members used.
package welroren.secpki.bo;

import welroren.secpki.api.SecPKIRequest;

public class ReqSign
extends SecPKIRequest
{
	private static final long serialVersionUID = 1L;

	private DocumentSig[] documentSig;

	public DocumentSig[] getDocumentSig()
	{
		return documentSig;
	}

	public void setDocumentSig(DocumentSig[] documentSig)
	{
		this.documentSig = documentSig;
	}

	/** A copy with the same settings but no documents. */
	public ReqSign cloneEveryThingButDocumentSigArray()
	{
		ReqSign clone = new ReqSign();
		clone.setOrgShortName(getOrgShortName());
		clone.setCustomerRequestId(getCustomerRequestId());
		return clone;
	}
}
