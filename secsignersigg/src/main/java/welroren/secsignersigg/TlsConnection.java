package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A TLS client connection (JSSE) to a server. The server certificate is not checked here; the peer
 * certificates are handed out for the caller to check.
 */
class TlsConnection {
	private final SSLSocket socket;
	private final CardSlot[] peerCertificates;

	/**
	 * Connects and shakes hands.
	 *
	 * @param minMinor lowest TLS version allowed: 1..3 for TLSv1.1..TLSv1.3 (TLSv1 for 0)
	 * @param maxMinor highest TLS version allowed
	 * @param host the server's name
	 * @param reuse whether a cached session may be reused; JSSE keeps its sessions by itself
	 * @param connectionHost the host connected to
	 * @param timeoutSeconds connect and read timeout, 0 for none
	 */
	public TlsConnection(SSLContext context, int minMinor, int maxMinor, String host, int port, boolean reuse,
			String connectionHost, int timeoutSeconds) throws IOException, TlsException {
		socket = (SSLSocket) context.getSocketFactory().createSocket();
		try {
			List<String> protocols = new ArrayList<String>();
			for (int minor = minMinor; minor <= maxMinor; minor++)
				protocols.add(minor == 0 ? "TLSv1" : "TLSv1." + minor);
			socket.setEnabledProtocols(protocols.toArray(new String[0]));
			socket.setSoTimeout(timeoutSeconds * 1000);
			socket.connect(new InetSocketAddress(connectionHost, port), timeoutSeconds * 1000);
			socket.startHandshake();
			Certificate[] chain = socket.getSession().getPeerCertificates();
			peerCertificates = new CardSlot[chain.length];
			for (int i = 0; i < chain.length; i++)
				peerCertificates[i] = new CardSlot(chain[i].getEncoded());
		} catch (IOException e) {
			close();
			throw e;
		} catch (CertificateException | IllegalArgumentException e) {
			close();
			throw new TlsException("TLS connection to " + host + ":" + port + " failed: " + e.getMessage(), e);
		}
	}

	public void setKeepAlive(boolean keepAlive) throws IOException {
		socket.setKeepAlive(keepAlive);
	}

	/** The server's certificate chain, the server certificate first. */
	public CardSlot[] getPeerCertificates() {
		return peerCertificates;
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public void close() throws IOException {
		socket.close();
	}
}
