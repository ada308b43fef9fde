/*
 * Compares byte arrays by content and strips leading zero octets.
 */
package welroren.secsignersigg;

import java.util.Arrays;

final class ByteArrayUtil {
	private ByteArrayUtil() {
	}

	public static boolean areEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static byte[] stripLeadingZeros(byte[] data) {
		int i = 0;
		// Keeps the last octet, so {0,0} gives {0}.
		while (i < data.length - 1 && data[i] == 0)
			i++;
		return Arrays.copyOfRange(data, i, data.length);
	}
}
