package welroren.secsignersigg;

/**
 * A response of {@link HttpClient}, its body read completely.
 */
class HttpResponse {
	private final byte[] body;

	public HttpResponse(byte[] body) {
		this.body = body;
	}

	public byte[] getBody() {
		return body;
	}
}
