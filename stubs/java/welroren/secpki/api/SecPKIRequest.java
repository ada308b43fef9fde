// A stand-in for the outside class welroren.secpki.api.SecPKIRequest (a request to the SecPKI API); only the members used.
package welroren.secpki.api;

import java.io.Serializable;

public class SecPKIRequest
implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String orgShortName;
	private String customerRequestId;

	public String getOrgShortName()
	{
		return orgShortName;
	}

	public void setOrgShortName(String orgShortName)
	{
		this.orgShortName = orgShortName;
	}

	public String getCustomerRequestId()
	{
		return customerRequestId;
	}

	public void setCustomerRequestId(String customerRequestId)
	{
		this.customerRequestId = customerRequestId;
	}
}
