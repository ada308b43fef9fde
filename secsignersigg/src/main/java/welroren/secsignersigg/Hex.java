/*
 * Both methods give the same text, two digits per byte, high nibble first.
 */
package welroren.secsignersigg;

/**
 * Lower-case hex text of bytes.
 */
final class Hex {
	private Hex() {
	}

	public static String encode(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		return sb.toString();
	}

	public static String toHexString(byte[] data) {
		return encode(data);
	}
}
