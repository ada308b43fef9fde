package welroren.secsignersigg;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StreamUtil {
	private StreamUtil() {
	}

	/** Copies until the end of the input. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}

	/** Copies exactly n bytes; EOFException if the input ends before. */
	public static void copy(InputStream in, OutputStream out, long n) throws IOException {
		byte[] buffer = new byte[8192];
		while (n > 0) {
			int read = in.read(buffer, 0, (int) Math.min(buffer.length, n));
			if (read < 0)
				throw new EOFException("Stream ended " + n + " bytes early");
			out.write(buffer, 0, read);
			n -= read;
		}
	}
}
