package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The status line and header fields of an HTTP response, read from a stream up to the empty line
 * before the body.
 */
class HttpResponseHeader {
	private final int statusCode;
	private final String statusMessage;
	private long contentLength = -1;

	public HttpResponseHeader(InputStream in) throws IOException {
		String statusLine = readLine(in);
		String[] parts = statusLine.split(" ", 3);
		if (parts.length < 2 || !parts[0].startsWith("HTTP/"))
			throw new IOException("No HTTP status line: " + statusLine);
		try {
			statusCode = Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			throw new IOException("No HTTP status code: " + statusLine);
		}
		statusMessage = parts.length > 2 ? parts[2] : "";
		for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
				contentLength = Long.parseLong(line.substring(colon + 1).trim());
		}
	}

	/** Reads a line ended by CRLF or LF, byte by byte so that nothing of the body is taken. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0)
				throw new EOFException("HTTP response header ends early");
			if (b != '\r')
				line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	/** The Content-Length, -1 if not given. */
	public long getContentLength() {
		return contentLength;
	}
}
