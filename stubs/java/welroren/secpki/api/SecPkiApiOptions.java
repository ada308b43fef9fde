// A stand-in for the outside class welroren.secpki.api.SecPkiApiOptions (connection options of the SecPKI API); only the members used.
package welroren.secpki.api;

public class SecPkiApiOptions
{
	private final boolean useJdkUrlConnection;
	private final int tlsMinVersionMinor;
	private final int tlsMaxVersionMinor;

	public SecPkiApiOptions(boolean useJdkUrlConnection, int tlsMinVersionMinor, int tlsMaxVersionMinor)
	{
		this.useJdkUrlConnection = useJdkUrlConnection;
		this.tlsMinVersionMinor = tlsMinVersionMinor;
		this.tlsMaxVersionMinor = tlsMaxVersionMinor;
	}

	public boolean isUseJdkUrlConnection()
	{
		return useJdkUrlConnection;
	}

	public int getTlsMinVersionMinor()
	{
		return tlsMinVersionMinor;
	}

	public int getTlsMaxVersionMinor()
	{
		return tlsMaxVersionMinor;
	}
}
