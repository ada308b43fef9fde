package welroren.secsignersigg;

import java.io.Serializable;

import welroren.secpki.api.SecPKIRequest;

class ReleasingSecPkiApiClient
extends SecPkiApiClient
{
	private ReleaseHandler releasable;
	@Override
	protected Serializable sendRequest(SecPKIRequest request, boolean useCachedSocket)
	throws ApduException
	{
		try
		{
			return super.sendRequest(request, useCachedSocket);
		}
		catch (ApduException apdue)
		{
			throw apdue;
		}
		finally
		{
			releasable.release();
		}
	}//sendRequest()
}//class ReleasingSecPkiApiClient
