package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Reads a CMS SignedData.
 */
final class CmsParser {
	private CmsParser() {
	}

	/**
	 * @param name the name of the signature's source for messages, may be null
	 * @param base64 whether the data is Base64 text around the DER encoding
	 */
	public static SignedData parse(byte[] data, String name, boolean base64) throws ParseException {
		try {
			return new SignedData(base64 ? Base64.decode(new String(data, StandardCharsets.US_ASCII)) : data);
		} catch (ParseException e) {
			throw null == name ? e : new ParseException(name + ": " + e.getMessage(), 0);
		}
	}
}
