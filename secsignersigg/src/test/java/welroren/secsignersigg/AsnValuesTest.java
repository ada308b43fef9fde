/*
 * Checks the ASN.1 value classes against hand-written DER bytes. Each value must encode to the
 * expected bytes and length, decode back to an equal value of the same class, print a fixed text
 * and survive Java serialization. Nested sequences, a malformed boolean and multi-octet lengths
 * are tested on their own.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

/** ASN.1 values encode to DER, decode back, print and serialize. */
class AsnValuesTest {
	/**
	 * Each int is narrowed to a byte, so values above 0x7F such as 0xFF can be written as plain
	 * literals.
	 */
	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}

	private static void roundTrip(ASNObject value, byte[] der, String text) throws Exception {
		assertArrayEquals(der, value.getEncoded());
		assertEquals(der.length, value.getEncodedLength());
		ASNObject decoded = Asn1Decoder.decode(der);
		// Equal bytes are not enough: the decoder must also yield the same type as the value that
		// was encoded.
		assertEquals(value.getClass(), decoded.getClass());
		assertEquals(value, decoded);
		assertEquals(text, decoded.toString());
		// The serializable values keep their content through Java serialization.
		ByteArrayOutputStream serialized = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(serialized)) {
			out.writeObject(value);
		}
		assertEquals(value, new ObjectInputStream(new ByteArrayInputStream(serialized.toByteArray())).readObject());
	}

	@Test
	void valuesEncodeDecodeAndPrint() throws Exception {
		// The value 128 has its high bit set, so DER needs a leading 0x00 octet to keep it
		// positive, giving length 2 and content 00 80.
		roundTrip(new ASNInteger(BigInteger.valueOf(128)), bytes(0x02, 0x02, 0x00, 0x80), "128");
		roundTrip(new ASNBoolean(true), bytes(0x01, 0x01, 0xFF), "<true>");
		roundTrip(new ASNNull(), bytes(0x05, 0x00), "<null>");
		roundTrip(new ASNBitString((byte) 4, bytes(0xA0)), bytes(0x03, 0x02, 0x04, 0xA0), "04a0 ");
		roundTrip(new ASNBMPString("Hi"), bytes(0x1E, 0x04, 0x00, 'H', 0x00, 'i'), "Hi");
		roundTrip(new ASNUTF8String("Ä".getBytes("UTF-8"), (byte) 0x0C), bytes(0x0C, 0x02, 0xC3, 0x84), "Ä");
		// The tag passed to the constructor is the one written first, so the same class also
		// encodes a value under tag 0x13.
		roundTrip(new ASNUTF8String(bytes('a'), (byte) 0x13), bytes(0x13, 0x01, 'a'), "a");
		roundTrip(new ASNEnumerated(BigInteger.valueOf(3)), bytes(0x0A, 0x01, 0x03), "3");
		assertEquals(true, new ASNBitString((byte) 4, bytes(0xA0)).testBit(2));
	}

	@Test
	void sequenceNestsItsElements() throws Exception {
		Asn1Object sequence = new Asn1Object(true);
		sequence.add(new ASNInteger(BigInteger.ONE));
		sequence.add(new AlgorithmIdentifier(new ObjectIdentifier(ObjectIdentifier.DEFAULT_DIGEST), new ASNNull()));
		byte[] der = sequence.getEncoded();
		Asn1Object decoded = (Asn1Object) Asn1Decoder.decode(der);
		assertEquals(2, decoded.size());
		assertEquals(ObjectIdentifier.DEFAULT_DIGEST,
			((ObjectIdentifier) ((Asn1Object) decoded.get(1)).get(0)).getIdentifier());
		assertArrayEquals(der, decoded.getEncoded());
	}

	@Test
	void booleanOfTwoBytesIsRefused() {
		// DER allows only one content octet for a BOOLEAN, so a length of 2 must fail to parse.
		assertThrows(ParseException.class, () -> Asn1Decoder.decode(bytes(0x01, 0x02, 0x00, 0x00)));
	}

	@Test
	void longLengthsUseSeveralOctets() throws Exception {
		ASNUTF8String text = new ASNUTF8String(new byte[300], (byte) 0x0C);
		byte[] der = text.getEncoded();
		// The 300 content bytes exceed 127, so the length takes the long form: 0x82 says two
		// length octets follow, and 0x01 0x2C is 300.
		assertArrayEquals(bytes(0x0C, 0x82, 0x01, 0x2C), java.util.Arrays.copyOf(der, 4));
		assertEquals(text, Asn1Decoder.decode(der));
	}
}
