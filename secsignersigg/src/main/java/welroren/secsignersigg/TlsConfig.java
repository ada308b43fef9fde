package welroren.secsignersigg;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS parameters of the client: a JSSE context that accepts any server certificate, since the
 * client checks the server certificate itself ({@link RequestSender#verifyServerCertificate}).
 */
class TlsConfig {
	private final SSLContext context;

	public TlsConfig() throws TlsException {
		try {
			context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
		} catch (GeneralSecurityException e) {
			throw new TlsException("TLS context could not be set up: " + e.getMessage(), e);
		}
	}

	public SSLContext getTlsParameters() {
		return context;
	}
}
