/*
 * Builds small CFF fonts byte by byte and small Type 1 programs as text with encrypted parts, runs
 * them through CffFontParser, and checks the glyph programs it collects, the subroutines, the font
 * matrix and the encoding. A CFF font is put together in two parts. The header and the four
 * leading INDEXes are written first and zero-padded to TAIL, and every other section is appended
 * to the per-instance tail buffer by section, which returns the absolute offset that the Top DICT
 * entries refer to. Sections are built while cff's arguments are evaluated, so they are all in
 * tail before cff copies it. For Type 1, encrypt applies the cipher, using 55665 for the whole
 * private part and 4330 for each charstring.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

/** CFF and Type 1 font programs parse into glyph programs, subroutines and an encoding. */
class FontProgramTest {
	/**
	 * The header and the leading INDEXes have to fit below this offset, or cff's padding array
	 * gets a negative size and throws.
	 */
	private static final int TAIL = 600; // charset, encoding, CharStrings, ... start here
	private static final byte[] NOTDEF = {14}, G1 = {(byte) 140, 14}, G2 = {(byte) 141, 14},
			GSUBR = {(byte) 142, 11}, LSUBR = {(byte) 143, 11};
	private final ByteArrayOutputStream tail = new ByteArrayOutputStream();

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}

	/** INDEX, offSize 1. */
	private static byte[] index(byte[]... items) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The count is written in two bytes, high byte first; 256 items come out as 1, 0, and zero
		// items give just 0, 0, the whole INDEX.
		o.writeBytes(bytes(items.length >> 8, items.length));
		if (items.length == 0)
			return o.toByteArray();
		o.writeBytes(bytes(1, 1));
		int offset = 1;
		for (byte[] item : items)
			o.write(offset += item.length);
		for (byte[] item : items)
			o.writeBytes(item);
		return o.toByteArray();
	}

	/** DICT entry: 5-byte integer operands, then the operator (0xCnn: escape 12, nn). */
	private static byte[] dict(int op, int... operands) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int v : operands)
			o.writeBytes(bytes(29, v >> 24, v >> 16, v >> 8, v));
		if (op > 0xFF)
			o.write(12);
		o.write(op);
		return o.toByteArray();
	}

	/** Appends a section at the tail; returns its offset. */
	private int section(byte[]... parts) {
		int offset = TAIL + tail.size();
		for (byte[] part : parts)
			tail.writeBytes(part);
		return offset;
	}

	/** Private DICT (Subrs right after it) with one local subr; returns its Private entry. */
	private byte[] privateDict() {
		// The Private DICT is only dict(19, 6), which takes six bytes, so its Subrs offset 6
		// points directly at the local subr INDEX that follows it. The same 6 is the size given in
		// the Private entry.
		return dict(18, 6, section(dict(19, 6), index(LSUBR)));
	}

	private byte[] cff(String[] strings, byte[][] globalSubrs, byte[]... topDict) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// CFF header: major version 1, minor version 0, header size 4, offset size 1.
		o.writeBytes(bytes(1, 0, 4, 1));
		o.writeBytes(index("T".getBytes()));
		ByteArrayOutputStream top = new ByteArrayOutputStream();
		for (byte[] entry : topDict)
			top.writeBytes(entry);
		o.writeBytes(index(top.toByteArray()));
		byte[][] s = new byte[strings.length][];
		for (int i = 0; i < s.length; i++)
			s[i] = strings[i].getBytes();
		o.writeBytes(index(s));
		o.writeBytes(index(globalSubrs));
		o.writeBytes(new byte[TAIL - o.size()]);
		o.writeBytes(tail.toByteArray());
		return o.toByteArray();
	}

	private static CffFontParser parse(byte[] program, String type, FontEncoding encoding)
			throws ParseException {
		CffFontParser parser = new CffFontParser(1, "T", program);
		// "FontFile3" selects CFF parsing and "FontFile" selects Type 1, as the tests below use
		// them.
		parser.parse(type, encoding);
		return parser;
	}

	@Test
	void cffWithCustomEncodingAndSubrs() throws Exception {
		// glyphs .notdef, A (SID 34), myglyph (SID 391); codes 0x41 A, 0x61 myglyph, supplement 0x42 A
		byte[] font = cff(new String[] {"myglyph"}, new byte[][] {GSUBR},
				// -150 UnderlinePosition, 200 UnderlineThickness, 1000 UniqueID
				bytes(251, 42, 12, 3, 247, 92, 12, 4, 28, 3, 0xE8, 13),
				// FontMatrix [1E-3 0 0 0.001 0 0]
				bytes(30, 0x1C, 0x3F, 139, 139, 30, 0x0A, 0x00, 0x1F, 139, 139, 12, 7),
				dict(15, section(bytes(0, 0, 34, 1, 135))),
				dict(16, section(bytes(0x80, 2, 0x41, 0x61, 1, 0x42, 0, 34))),
				dict(17, section(index(NOTDEF, G1, G2))), privateDict());
		FontEncoding encoding = new FontEncoding();
		CffFontParser parser = parse(font, "FontFile3", encoding);

		assertArrayEquals(new double[] {0.001, 0, 0, 0.001, 0, 0}, encoding.getFontMatrix());
		assertArrayEquals(NOTDEF, parser.instructions.get(".notdef"));
		assertArrayEquals(G1, parser.instructions.get("A"));
		assertArrayEquals(G2, parser.instructions.get("myglyph"));
		// Subroutines are stored under the names "global<n>" and "subrs<n>", in the same map as
		// the glyphs.
		assertArrayEquals(GSUBR, parser.instructions.get("global0"));
		assertArrayEquals(LSUBR, parser.instructions.get("subrs0"));
		assertEquals("A", encoding.getGlyphName(0x41));
		assertEquals("myglyph", encoding.getGlyphName(0x61));
		assertEquals("A", encoding.getGlyphName(0x42));
		// A code that neither the encoding nor the supplement covers has no glyph name.
		assertNull(encoding.getGlyphName(0x20));
	}

	@Test
	void cffWithStandardOrExpertEncoding() throws Exception {
		int[] codes = {65, 225, 97, 33};
		String[] names = {"A", "AE", "Asmall", "exclamsmall"};
		for (int encodingId = 0; encodingId < 2; encodingId++) {
			// ISOAdobe charset: .notdef, space, exclam; an empty String INDEX (its count alone), 256 global subrs
			byte[][] globalSubrs = new byte[256][0];
			globalSubrs[0] = GSUBR;
			// Operand 139 or 140 gives an Encoding value of 0 or 1, the predefined standard and
			// expert encodings. Since no charset entry is present, glyph 2 gets the third ISOAdobe
			// name.
			byte[] font = cff(new String[0], globalSubrs, bytes(139 + encodingId, 16),
					dict(17, section(index(NOTDEF, G1, G2))));
			FontEncoding encoding = new FontEncoding();
			CffFontParser parser = parse(font, "FontFile3", encoding);

			assertArrayEquals(G2, parser.instructions.get("exclam"));
			assertArrayEquals(GSUBR, parser.instructions.get("global0"));
			// The parser records a different encodingType for each predefined encoding; the values
			// asserted are 1 for the standard encoding and 3 for the expert one.
			assertEquals(encodingId == 0 ? 1 : 3, parser.encodingType);
			// The Top DICT has no FontMatrix here, and the matrix still comes out as 0.001
			// scaling.
			assertArrayEquals(new double[] {0.001, 0, 0, 0.001, 0, 0}, encoding.getFontMatrix());
			// Standard encoding checks codes 65 and 225; expert encoding checks 97 and 33.
			for (int i = 2 * encodingId; i < 2 * encodingId + 2; i++)
				assertEquals(names[i], encoding.getGlyphName(codes[i]));
			// Clears the sections so that the second font holds only its own CharStrings section.
			tail.reset();
		}
	}

	@Test
	void cidKeyedCffMapsByCid() throws Exception {
		// ROS Adobe-Identity-0; charset format 1: GIDs 1, 2 are CIDs 600, 601; FDSelect; FDArray: one FD
		byte[] font = cff(new String[] {"Adobe", "Identity"}, new byte[0][],
				bytes(28, 1, 135, 28, 1, 136, 139, 12, 30),
				dict(15, section(bytes(1, 2, 88, 1))), dict(17, section(index(NOTDEF, G1, G2))),
				dict(0xC25, section(bytes(0, 0, 0, 0))), dict(0xC24, section(index(privateDict()))));
		FontEncoding encoding = new FontEncoding();
		CffFontParser parser = parse(font, "FontFile3", encoding);

		// In a CID-keyed font, glyphs are named by their CID in decimal, so .notdef becomes "0".
		assertArrayEquals(NOTDEF, parser.instructions.get("0"));
		assertArrayEquals(G1, parser.instructions.get("600"));
		assertArrayEquals(G2, parser.instructions.get("601"));
		assertArrayEquals(LSUBR, parser.instructions.get("subrs0"));
		assertEquals("600", encoding.getGlyphName(600));
		assertEquals("601", encoding.getGlyphName(601));
	}

	/** Type 1 encryption with key r, after n zero bytes. */
	private static byte[] encrypt(int r, int n, byte[] plain) {
		byte[] cipher = new byte[n + plain.length];
		for (int i = 0; i < cipher.length; i++) {
			// Shifting binds before XOR, so each byte is XORed with the high byte of r. The first
			// n plaintext bytes are zeros, which is the lead that lenIV 4 tells the parser to
			// drop.
			cipher[i] = (byte) ((i < n ? 0 : plain[i - n]) ^ r >> 8);
			// The mask covers the whole sum, keeping r within 16 bits. The ciphertext byte, not
			// the plaintext byte, feeds the next key.
			r = ((cipher[i] & 0xFF) + r) * 52845 + 22719 & 0xFFFF;
		}
		return cipher;
	}

	@Test
	void type1ProgramDecryptsSubrsAndCharStrings() throws Exception {
		ByteArrayOutputStream priv = new ByteArrayOutputStream();
		// RD, -|, |-, ND and NP are read as tokens; each length counts the 4 lead bytes plus the
		// glyph bytes, for example 6 = 4 + 2.
		priv.writeBytes("dup /Private 8 dict dup begin\n/lenIV 4 def\n/Subrs 1 array\ndup 0 6 RD "
				.getBytes());
		priv.writeBytes(encrypt(4330, 4, LSUBR));
		priv.writeBytes(" NP\nND\n2 index /CharStrings 2 dict dup begin\n/.notdef 5 -| ".getBytes());
		priv.writeBytes(encrypt(4330, 4, NOTDEF));
		priv.writeBytes(" |-\n/A 6 RD ".getBytes());
		priv.writeBytes(encrypt(4330, 4, G1));
		priv.writeBytes(" ND\nend\nend\n".getBytes());
		ByteArrayOutputStream font = new ByteArrayOutputStream();
		font.writeBytes("%!FontType1-1.0: T\n/FontName /T def\ncurrentfile eexec\r\n".getBytes());
		font.writeBytes(encrypt(55665, 4, priv.toByteArray()));
		font.writeBytes(new byte[64]);
		CffFontParser parser = parse(font.toByteArray(), "FontFile", new FontEncoding());

		assertArrayEquals(LSUBR, parser.instructions.get("subrs0"));
		assertArrayEquals(NOTDEF, parser.instructions.get(".notdef"));
		assertArrayEquals(G1, parser.instructions.get("A"));
		// A program that stops before any eexec part must be refused with ParseException.
		assertThrows(ParseException.class, () -> parse("%!FontType1".getBytes(StandardCharsets.US_ASCII),
				"FontFile", new FontEncoding()));
	}

	@Test
	void type1ProgramReadsFontMatrixAndEncoding() throws Exception {
		FontEncoding builtIn = new FontEncoding(), standard = new FontEncoding();
		// A built-in encoding is read from "dup code /name put" lines; codes that are not listed
		// stay unmapped.
		parse(("/FontMatrix [0.002 0 0 0.002 0 0] readonly def\n/Encoding 256 array\n"
				+ "dup 65 /B put\ndup 97 /A put\nreadonly def\ncurrentfile eexec\r\n").getBytes(),
				"FontFile", builtIn);
		// The name StandardEncoding selects the predefined table instead of a list of puts, and an
		// empty encrypted part is still accepted.
		parse("/Encoding StandardEncoding def\ncurrentfile eexec\r\n".getBytes(), "FontFile", standard);

		assertArrayEquals(new double[] {0.002, 0, 0, 0.002, 0, 0}, builtIn.getFontMatrix());
		assertEquals("B", builtIn.getGlyphName(65));
		assertEquals("A", builtIn.getGlyphName(97));
		assertNull(builtIn.getGlyphName(66));
		assertEquals("A", standard.getGlyphName(65));
	}
}
