/*
 * Holds the raw content octets of a UTCTime (tag 0x17) or GeneralizedTime (tag 0x18) and parses
 * them into a UTC Date only when asked. Encoding writes the stored tag and octets back unchanged.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Is an encapsulation of <I>UTCTime</I> and <I>GeneralizedTime</I> in ASN.1 (UTC, "Z" form)
 */
class ASNTime extends ASNObject {
	private final int tag;

	public ASNTime(int tag, byte[] content) {
		this.tag = tag;
		setContent(content);
	}

	public Date getDate() throws ParseException {
		// Removing fractional seconds turns "…120000.250Z" into "…120000Z", which the fixed
		// patterns below can parse.
		String text = new String(content, StandardCharsets.US_ASCII).replaceAll("\\.\\d+", "");
		// Only tag 0x17 uses the two-digit year pattern. The literal 'Z' makes a time with a
		// numeric offset fail to parse.
		SimpleDateFormat format = new SimpleDateFormat(tag == 0x17 ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (tag == 0x17)
			format.set2DigitYearStart(new Date(-631152000000L));	// 1950
		return format.parse(text);
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		Asn1Decoder.writeTagAndLength(os, tag, false, false, content.length);
		os.write(content);
	}

	@Override
	public long getEncodedLength() {
		return content.length + 2;
	}

	@Override
	public long getContentLength() {
		return content.length;
	}

	@Override
	public String toPrefixedString(String indentString, boolean moreIndent) throws ParseException {
		return (moreIndent ? indentString : "") + getDate();
	}
}
