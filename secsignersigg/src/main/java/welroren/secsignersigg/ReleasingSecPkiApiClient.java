/*
 * Wraps the SecPKI API client so that a ConnectionHandle is released after each request, whether
 * the send returned a response or threw. All connection, failover and retry settings are passed
 * straight to the superclass.
 */
package welroren.secsignersigg;

import java.io.Serializable;
import java.util.HashSet;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPkiApiOptions;

class ReleasingSecPkiApiClient
extends SecPkiApiClient
{
	private ConnectionHandle releasable;

	ReleasingSecPkiApiClient(ConnectionHandle releasable, TCPHostPort[] servers, SecPkiApiOptions options
	, TlsConfig tlsConfig, HashSet<HashValue> trustedCertificates, String orgShortName, int timeoutSeconds
	, boolean soapMode, boolean useHttpPost, boolean loadBalancing, int retryIntervalSeconds
	, int maxRetries, boolean reassignOnFailure, ClientConfig config)
	{
		super(servers, options, tlsConfig, trustedCertificates, orgShortName, timeoutSeconds, soapMode
		, useHttpPost, loadBalancing, retryIntervalSeconds, maxRetries, reassignOnFailure, config);
		this.releasable = releasable;
	}

	@Override
	protected Serializable sendRequest(SecPKIRequest request, boolean reuseConnection)
	throws ApduException
	{
		try
		{
			return super.sendRequest(request, reuseConnection);
		}
		catch (ApduException apdue)
		{
			throw apdue;
		}
		finally
		{
			// Runs in finally, so release happens once per sendRequest call, after the superclass
			// has finished all of its failover and reassignment attempts.
			releasable.release();
		}
	}//sendRequest()
}//class ReleasingSecPkiApiClient
