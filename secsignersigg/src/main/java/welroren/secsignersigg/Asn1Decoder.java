/*
 * Converts between DER bytes and the ASN* object tree. decode reads one identifier, length and
 * content, picks a class by the identifier octet and recurses into SEQUENCE and SET bodies.
 * writeTagAndLength emits the header that the objects' writeTo methods put before their content.
 * Identifiers are handled as a single octet, and only definite lengths are accepted.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Reads DER objects into the ASN* classes and writes DER tag and length octets.
 */
final class Asn1Decoder {
	private Asn1Decoder() {
	}

	/**
	 * Writes the identifier and length octets; returns how many bytes were written.
	 */
	public static int writeTagAndLength(OutputStream os, int tag, boolean constructed, boolean contextSpecific,
			long length) throws IOException {
		// Keeps the low five tag bits and adds 0x20 for constructed and 0x80 for context-specific,
		// so tag 0x10 constructed gives 0x30.
		os.write((tag & 0x1F) | (constructed ? 0x20 : 0) | (contextSpecific ? 0x80 : 0));
		if (length < 0x80) {
			os.write((int) length);
			return 2;
		}
		int n = 0;
		// In the long form, a length of 300 needs two octets and is written as 0x82 0x01 0x2C, and
		// 4 is returned.
		for (long l = length; l > 0; l >>= 8)
			n++;
		os.write(0x80 | n);
		for (int i = n - 1; i >= 0; i--)
			os.write((int) (length >> (8 * i)));
		return 2 + n;
	}

	public static ASNObject decode(byte[] der) throws IOException, ParseException {
		return decode(new ByteArrayInputStream(der));
	}

	/**
	 * Reads exactly one object from the stream.
	 */
	public static ASNObject decode(InputStream in) throws IOException, ParseException {
		int identifier = read(in);
		int lengthByte = read(in);
		long length = lengthByte;
		if (lengthByte > 0x80) {
			length = 0;
			for (int i = lengthByte & 0x7F; i > 0; i--)
				length = (length << 8) | read(in);
		} else if (lengthByte == 0x80) {
			throw new ParseException("Indefinite length is not DER", 0);
		}
		byte[] content = in.readNBytes((int) length);
		if (content.length != length)
			throw new EOFException("ASN.1 object truncated");

		// Any class bit set (context-specific, application or private) yields an Asn1Tagged, so a
		// tag such as [0] keeps its raw content.
		if ((identifier & 0xC0) != 0)
			return new Asn1Tagged(identifier, content);
		switch (identifier) {
		case 0x01:
			return new ASNBoolean(content);
		case 0x02:
			return new ASNInteger(content);
		case 0x03:
			return new ASNBitString(content);
		case 0x05:
			return new ASNNull();
		case 0x06:
			return new ObjectIdentifier(content);
		case 0x0A:
			return new ASNEnumerated(content);
		case 0x0C: case 0x12: case 0x13: case 0x14: case 0x16: case 0x1A:
			return new ASNUTF8String(content, (byte) identifier);
		case 0x17: case 0x18:
			return new ASNTime(identifier, content);
		case 0x1E:
			return new ASNBMPString(content);
		case 0x30: case 0x31:
			Asn1Object sequence = new Asn1Object(identifier == 0x30);
			// Decoding from a stream over just this content keeps the children within the parent's
			// length; each call consumes one child.
			ByteArrayInputStream elements = new ByteArrayInputStream(content);
			while (elements.available() > 0)
				sequence.add(decode(elements));
			return sequence;
		default:
			return new Asn1Tagged(identifier, content);
		}
	}

	private static int read(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException("ASN.1 object truncated");
		return b;
	}
}
