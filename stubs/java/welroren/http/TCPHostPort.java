// A stand-in for the outside class welroren.http.TCPHostPort (host name and port of a server); only the members used.
package welroren.http;

public class TCPHostPort
{
	private final String hostName;
	private final int port;

	public TCPHostPort(String hostName, int port)
	{
		this.hostName = hostName;
		this.port = port;
	}

	public String getHostName()
	{
		return hostName;
	}

	public int getPort()
	{
		return port;
	}

	@Override
	public String toString()
	{
		return hostName + ":" + port;
	}
}
