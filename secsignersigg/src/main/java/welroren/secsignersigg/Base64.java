package welroren.secsignersigg;

/**
 * Base64 text over java.util.Base64.
 */
final class Base64 {
	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Encodes into ASCII bytes, broken into lines of 76 characters when lineBreaks is set.
	 */
	public static byte[] encode(byte[] data, boolean lineBreaks) {
		return encode(data, lineBreaks, false);
	}

	/**
	 * As encode(byte[], boolean); finalLineBreak ends the text with a line feed.
	 */
	public static byte[] encode(byte[] data, boolean lineBreaks, boolean finalLineBreak) {
		String text = lineBreaks
			? java.util.Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(data)
			: encode(data);
		if (finalLineBreak)
			text += "\n";
		return text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	/**
	 * Decodes Base64 text; throws IllegalArgumentException on bad text.
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
