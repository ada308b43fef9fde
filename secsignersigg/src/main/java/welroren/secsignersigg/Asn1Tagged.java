package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * An object kept as its identifier octet and content: a context-specific tagged object, or a
 * universal type that has no class of its own (e.g. OCTET STRING).
 */
class Asn1Tagged extends ASNObject {
	private final int identifier;

	public Asn1Tagged(int identifier, byte[] content) {
		this.identifier = identifier;
		setContent(content);
	}

	/** The tag number. */
	public int getTag() {
		return identifier & 0x1F;
	}

	/**
	 * Reads the content as an implicitly tagged object of the given universal type.
	 */
	public ASNObject getObject(int universalTag) throws ParseException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			Asn1Decoder.writeTagAndLength(baos, universalTag, (identifier & 0x20) != 0, false, content.length);
			baos.write(content);
			return Asn1Decoder.decode(baos.toByteArray());
		} catch (IOException e) {
			throw new ParseException("Cannot read tagged object: " + e.getMessage(), 0);
		}
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		os.write(identifier);
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		Asn1Decoder.writeTagAndLength(header, 0, false, false, content.length);
		os.write(header.toByteArray(), 1, header.size() - 1);
		os.write(content);
	}

	@Override
	public long getEncodedLength() {
		return getEncoded().length;
	}

	@Override
	public long getContentLength() {
		return content.length;
	}

	@Override
	public String toPrefixedString(String indentString, boolean moreIndent) {
		StringBuffer sb = new StringBuffer();
		if (moreIndent)
			sb.append(indentString);
		sb.append('[').append(getTag()).append("] ");
		dumpHex(content, sb, indentString, false);
		return sb.toString();
	}
}
