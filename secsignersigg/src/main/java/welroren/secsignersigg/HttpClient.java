package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Sends an HTTPS request, by a {@link TlsConnection} or by the JDK's HttpsURLConnection.
 */
final class HttpClient {
	private HttpClient() {
	}

	/**
	 * Sends the request and reads the response; a status other than 200 fails.
	 *
	 * @param checkServer If <code>true</code>, the sender is asked to check the server's certificate
	 * before the request is sent.
	 * @param useJdkUrlConnection Use HttpsURLConnection (with the context's TLS versions) instead of a
	 * TlsConnection (with the versions minMinor..maxMinor).
	 * @param streamResponse If <code>true</code>, a {@link StreamHttpResponse} is returned that
	 * reads the body from the still open connection.
	 */
	public static HttpResponse send(String url, String method, Map<String,String> headers, byte[] body,
			boolean checkServer, boolean useJdkUrlConnection, SSLContext context, int minMinor, int maxMinor,
			RequestSender sender, boolean streamResponse) throws IOException, TlsException {
		URI uri = URI.create(url);
		String host = uri.getHost();
		int port = uri.getPort() < 0 ? 443 : uri.getPort();
		if (useJdkUrlConnection) {
			HttpsURLConnection conn = (HttpsURLConnection) uri.toURL().openConnection();
			conn.setSSLSocketFactory(context.getSocketFactory());
			// the sender checks the server certificate and its names
			conn.setHostnameVerifier((name, session) -> true);
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			for (Map.Entry<String,String> header : headers.entrySet())
				conn.setRequestProperty(header.getKey(), header.getValue());
			conn.connect();
			if (checkServer)
				sender.verifyServerCertificate(toCardSlots(conn.getServerCertificates()), host);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			if (200 != conn.getResponseCode())
				throw new IOException("HTTP status " + conn.getResponseCode() + " " + conn.getResponseMessage() + " from " + url);
			return streamResponse ? new StreamHttpResponse(conn.getInputStream()) : new HttpResponse(readAll(conn.getInputStream(), -1));
		}

		TlsConnection conn = new TlsConnection(context, minMinor, maxMinor, host, port, false, host, 0);
		boolean keepOpen = false;
		try {
			if (checkServer)
				sender.verifyServerCertificate(conn.getPeerCertificates(), host);
			StringBuilder head = new StringBuilder();
			head.append(method).append(' ').append(uri.getRawPath()).append(" HTTP/1.1\r\n");
			head.append("Host: ").append(host).append(':').append(port).append("\r\n");
			for (Map.Entry<String,String> header : headers.entrySet())
				head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream out = conn.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
			InputStream in = conn.getInputStream();
			HttpResponseHeader responseHeader = new HttpResponseHeader(in);
			if (200 != responseHeader.getStatusCode())
				throw new IOException("HTTP status " + responseHeader.getStatusCode() + " "
					+ responseHeader.getStatusMessage() + " from " + url);
			keepOpen = streamResponse;
			return streamResponse ? new StreamHttpResponse(in) : new HttpResponse(readAll(in, responseHeader.getContentLength()));
		} finally {
			if (!keepOpen)
				conn.close();
		}
	}

	private static byte[] readAll(InputStream in, long length) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (length < 0)
			StreamUtil.copy(in, body);
		else
			StreamUtil.copy(in, body, length);
		in.close();
		return body.toByteArray();
	}

	private static CardSlot[] toCardSlots(Certificate[] chain) throws TlsException {
		CardSlot[] slots = new CardSlot[chain.length];
		try {
			for (int i = 0; i < chain.length; i++)
				slots[i] = new CardSlot(chain[i].getEncoded());
		} catch (CertificateException e) {
			throw new TlsException("Server certificate could not be read: " + e.getMessage(), e);
		}
		return slots;
	}
}
