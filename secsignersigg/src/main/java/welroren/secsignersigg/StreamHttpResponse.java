package welroren.secsignersigg;

import java.io.InputStream;

/**
 * A response of {@link HttpClient} whose body is still to be read from the connection; closing the
 * stream closes the connection.
 */
class StreamHttpResponse extends HttpResponse {
	private final InputStream in;

	public StreamHttpResponse(InputStream in) {
		super(null);
		this.in = in;
	}

	public InputStream getInputStream() {
		return in;
	}
}
