/*
 * Builds and holds the children of a SEQUENCE or SET and produces their DER by encoding every
 * child on each call. Lengths and content therefore always follow the current list rather than
 * stored bytes. A child is either an ASNObject, written by writeTo, or an ASNEncodable, written by
 * getEncoded. Rendering as text walks the same list recursively with growing indentation.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A constructed SEQUENCE (or SET) of ASN.1 objects.
 */
class Asn1Object extends ASNObject {
	private final boolean sequence;
	/**
	 * Holds ASNObject and ASNEncodable children in insertion order. get casts to ASNObject, so it
	 * suits only children added as ASNObject.
	 */
	private final List<Object> elements = new ArrayList<>();

	/**
	 * @param sequence true for a SEQUENCE, false for a SET
	 */
	public Asn1Object(boolean sequence) {
		this.sequence = sequence;
	}

	public ASNObject get(int index) {
		return (ASNObject) elements.get(index);
	}

	public int size() {
		return elements.size();
	}

	public void add(ASNObject element) {
		elements.add(element);
	}

	public void add(ASNEncodable element) {
		elements.add(element);
	}

	public byte[] getValueDer() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (Object element : elements) {
			if (element instanceof ASNObject)
				((ASNObject) element).writeTo(baos);
			else
				((ASNEncodable) element).getEncoded(baos);
		}
		return baos.toByteArray();
	}

	@Override
	public byte[] getContent() throws IOException {
		return getValueDer();
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		byte[] value = getValueDer();
		// Tag 0x10 or 0x11 with the constructed bit gives identifier 0x30 for a SEQUENCE and 0x31
		// for a SET.
		Asn1Decoder.writeTagAndLength(os, sequence ? 0x10 : 0x11, true, false, value.length);
		os.write(value);
	}

	public void getEncoded(OutputStream os) throws IOException {
		writeTo(os);
	}

	@Override
	public long getEncodedLength() {
		return getEncoded().length;
	}

	@Override
	public long getContentLength() {
		// The IOException from encoding is rethrown unchecked, since this override declares none.
		try {
			return getValueDer().length;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getValueLength() {
		return getContentLength();
	}

	@Override
	public String toPrefixedString(String indentString, boolean moreIndent) throws ParseException {
		StringBuilder sb = new StringBuilder();
		if (moreIndent)
			sb.append(indentString);
		sb.append(sequence ? "SEQUENCE {" : "SET {");
		for (Object element : elements) {
			sb.append('\n');
			if (element instanceof ASNObject)
				sb.append(((ASNObject) element).toPrefixedString(indentString + "  ", true));
			else
				sb.append(((ASNEncodable) element).toString(indentString + "  ", true));
		}
		// The closing brace takes the caller's indent, while the children got two more spaces.
		return sb.append('\n').append(indentString).append('}').toString();
	}

	public String toString(String indent, boolean moreIndent) throws ParseException {
		return toPrefixedString(indent, moreIndent);
	}
}
