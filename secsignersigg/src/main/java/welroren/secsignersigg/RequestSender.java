package welroren.secsignersigg;

import java.io.IOException;

/**
 * The client an {@link HttpClient} request is sent for; it decides whether the server may be trusted.
 */
interface RequestSender {
	/** Throws if the server's certificate chain (server certificate first) is not accepted for the host. */
	void verifyServerCertificate(CardSlot[] chain, String hostName) throws IOException;
}
