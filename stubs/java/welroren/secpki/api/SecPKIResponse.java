// A stand-in for the outside class welroren.secpki.api.SecPKIResponse (an answer of the SecPKI API); only the members used.
package welroren.secpki.api;

import java.io.Serializable;

public class SecPKIResponse
implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public SecPKIResponse(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public int getStatusCode()
	{
		return statusCode;
	}
}
