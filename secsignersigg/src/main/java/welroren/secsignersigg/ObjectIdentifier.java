/*
 * Holds an OBJECT IDENTIFIER as its DER content bytes, converts between those bytes and the dotted
 * form, and writes itself with tag 0x06.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Is an encapsulation of <I>OBJECT IDENTIFIER</I> in ASN.1
 */
class ObjectIdentifier extends ASNObject {
	/** The certificate extension arc id-ce; a generic extension has no OID of its own. */
	public static final String GENERIC_EXTENSION = "2.5.29";
	public static final String QC_STATEMENTS = "1.3.6.1.5.5.7.1.3";
	/** SHA-256 */
	public static final String DEFAULT_DIGEST = "2.16.840.1.101.3.4.2.1";

	public ObjectIdentifier(byte[] content) {
		setContent(content);
	}

	public ObjectIdentifier(String dotted) {
		String[] arcs = dotted.split("\\.");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeArc(baos, Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]));
		for (int i = 2; i < arcs.length; i++)
			writeArc(baos, Long.parseLong(arcs[i]));
		setContent(baos.toByteArray());
	}

	/**
	 * Base-128, most significant group first, high bit set on all but the last byte: 840 becomes
	 * 86 48.
	 */
	private static void writeArc(ByteArrayOutputStream baos, long arc) {
		int shift = 0;
		while ((arc >> (shift + 7)) > 0)
			shift += 7;
		for (; shift > 0; shift -= 7)
			baos.write((int) (0x80 | (arc >> shift) & 0x7F));
		baos.write((int) (arc & 0x7F));
	}

	/** The dotted form, e.g. "1.3.6.1.5.5.7.1.3". */
	public String getIdentifier() {
		StringBuilder sb = new StringBuilder();
		long arc = 0;
		for (byte b : content) {
			arc = (arc << 7) | (b & 0x7F);
			if ((b & 0x80) == 0) {
				if (sb.length() == 0)
					sb.append(Math.min(arc / 40, 2)).append('.').append(arc - 40 * Math.min(arc / 40, 2));
				else
					sb.append('.').append(arc);
				arc = 0;
			}
		}
		return sb.toString();
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		Asn1Decoder.writeTagAndLength(os, 0x06, false, false, content.length);
		os.write(content);
	}

	@Override
	public long getEncodedLength() {
		// Serializes the whole tag, length and content just to count its bytes.
		return getEncoded().length;
	}

	@Override
	public long getContentLength() {
		return content.length;
	}

	@Override
	public String toPrefixedString(String indentString, boolean moreIndent) {
		return (moreIndent ? indentString : "") + getIdentifier();
	}
}
