package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A font program embedded in a PDF document: its glyph programs (charstrings) by glyph name
 * (CID for CID-keyed fonts), its subroutines and its encoding. A subclass parses the program.
 */
abstract class FontProgram {

	private static final String[] REAL_NIBBLES = {"0", "1", "2", "3", "4", "5", "6", "7", "8",
			"9", ".", "E", "E-", "", "-", ""};
	private static final Pattern LEN_IV = Pattern.compile("/lenIV\\s+(-?\\d+)");
	private static final Pattern SUBRS = Pattern.compile("/Subrs\\s+(\\d+)");
	private static final Pattern CHAR_STRINGS = Pattern.compile("/CharStrings\\s+(\\d+)");
	/** "dup index length RD " and "/name length RD ", each followed by the binary charstring */
	private static final Pattern SUBR = Pattern.compile("dup\\s+(\\d+)\\s+(\\d+)\\s+\\S+\\s");
	private static final Pattern GLYPH = Pattern.compile("/([^\\s/\\[\\]{}()<>%]+)\\s+(\\d+)\\s+\\S+\\s");
	private static final Pattern FONT_MATRIX = Pattern.compile("/FontMatrix\\s*\\[([^\\]]*)\\]");
	private static final Pattern STANDARD_ENCODING = Pattern.compile("/Encoding\\s+StandardEncoding");
	/** "dup code /name put" of a built-in encoding array */
	private static final Pattern CODE = Pattern.compile("dup\\s+(\\d+)\\s*/([^\\s/\\[\\]{}()<>%]+)\\s+put");

	protected final int page;
	protected final String name;
	protected final byte[] fontData;
	/** "FontFile" (Type 1) or "FontFile3" (CFF) */
	protected String fontFileType;
	protected boolean readPrivateDict;
	protected boolean cidFont;
	/** glyph programs by glyph name or CID, "global<i>" and "subrs<i>" for subroutines */
	protected final Map<String, byte[]> instructions = new HashMap<String, byte[]>();
	protected int globalSubrBias;
	protected int localSubrBias;
	/** built-in encoding of the program: 1 Standard, 3 Expert */
	protected int encodingType;
	/** base encoding in use, -1 none */
	protected int encoding = -1;
	private FontEncoding fontEncoding;

	FontProgram(int page, String name, byte[] program) {
		this.page = page;
		this.name = name;
		this.fontData = program;
	}

	/**
	 * Parses the font program as a font file of the given type into the glyph programs and
	 * into fontEncoding.
	 */
	public void parse(String fontFileType, FontEncoding fontEncoding) throws ParseException {
		this.fontFileType = fontFileType;
		this.fontEncoding = fontEncoding;
		parseFontProgram(fontEncoding);
	}

	protected abstract void parseFontProgram(FontEncoding fontEncoding) throws ParseException;

	/** Reads one CFF DICT operand at pos into operands[idx]; returns the position after it. */
	protected int readOperand(byte[] data, int pos, double[] operands, int idx)
			throws ParseException {
		int b0 = data[pos++] & 0xFF;
		double value;

		if (b0 >= 32 && b0 <= 246)
			value = b0 - 139;
		else if (b0 >= 247 && b0 <= 250)
			value = (b0 - 247) * 256 + (data[pos++] & 0xFF) + 108;
		else if (b0 >= 251 && b0 <= 254)
			value = -(b0 - 251) * 256 - (data[pos++] & 0xFF) - 108;
		else if (b0 == 28) {
			value = (short) ((data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF);
			pos += 2;
		} else if (b0 == 29) {
			value = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16
					| (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
			pos += 4;
		} else if (b0 == 30) { // real number: nibbles up to 0xF
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for (int nibble = 0; nibble != 0xF; i++) {
				nibble = (i & 1) == 0 ? (data[pos] & 0xFF) >> 4 : data[pos++] & 0xF;
				sb.append(REAL_NIBBLES[nibble]);
			}
			if ((i & 1) == 1) // ended in the high nibble
				pos++;
			try {
				value = Double.parseDouble(sb.toString());
			} catch (NumberFormatException e) {
				throw new ParseException("bad real operand " + sb, pos);
			}
		} else
			throw new ParseException("reserved DICT byte " + b0, pos - 1);

		operands[idx] = value;
		return pos;
	}

	/** Maps a character code to a glyph name (a CID for CID-keyed fonts). */
	protected void mapGlyph(int code, String glyph, FontEncoding fontEncoding) {
		fontEncoding.setGlyphName(code, glyph);
	}

	/** Maps the codes of the CFF Standard (1) or Expert (3) encoding to their glyph names. */
	protected void setBaseEncoding(int encodingType) {
		int[] sids = encodingType == 3 ? CffConstants.expertEncoding : CffConstants.standardEncoding;

		encoding = encodingType;
		for (int code = 0; code < sids.length; code++)
			if (sids[code] != 0)
				fontEncoding.setGlyphName(code, CffConstants.standardStrings[sids[code]]);
	}

	/**
	 * Reads the FontMatrix and Encoding of the cleartext part of a Type 1 font program into
	 * fontEncoding, decrypts the eexec part and reads its Subrs ("subrs<i>") and CharStrings
	 * (by glyph name), decrypted, into the instructions.
	 */
	protected void parseType1Font(FontEncoding fontEncoding) throws ParseException {
		String clear = new String(fontData, StandardCharsets.ISO_8859_1);
		int start = clear.indexOf("eexec");

		if (start < 0)
			throw new ParseException("no eexec part in Type 1 font program", 0);
		clear = clear.substring(0, start);
		Matcher m = FONT_MATRIX.matcher(clear);
		if (m.find())
			fontEncoding.setFontMatrix(Arrays.stream(m.group(1).trim().split("\\s+"))
					.mapToDouble(Double::parseDouble).toArray());
		if (STANDARD_ENCODING.matcher(clear).find())
			setBaseEncoding(encodingType = 1);
		for (m = CODE.matcher(clear); m.find();)
			mapGlyph(Integer.parseInt(m.group(1)), m.group(2), fontEncoding);
		start += 5;
		while (start < fontData.length && (fontData[start] == ' ' || fontData[start] == '\r'
				|| fontData[start] == '\n' || fontData[start] == '\t'))
			start++;
		byte[] data = decrypt(fontData, start, fontData.length, 55665, 4);
		String text = new String(data, StandardCharsets.ISO_8859_1);
		m = LEN_IV.matcher(text);
		int lenIV = m.find() ? Integer.parseInt(m.group(1)) : 4;

		readType1Programs(data, text, SUBRS, SUBR, "subrs", lenIV);
		readType1Programs(data, text, CHAR_STRINGS, GLYPH, "", lenIV);
	}

	private void readType1Programs(byte[] data, String text, Pattern head, Pattern entry,
			String prefix, int lenIV) throws ParseException {
		Matcher m = head.matcher(text);

		if (!m.find())
			return;
		int count = Integer.parseInt(m.group(1));
		int pos = m.end();
		m = entry.matcher(text);
		for (int i = 0; i < count; i++) {
			if (!m.find(pos) || m.end() + Integer.parseInt(m.group(2)) > data.length)
				throw new ParseException("bad Type 1 charstring entry", pos);
			pos = m.end() + Integer.parseInt(m.group(2));
			instructions.put(prefix + m.group(1), lenIV < 0 ? Arrays.copyOfRange(data, m.end(), pos)
					: decrypt(data, m.end(), pos, 4330, lenIV));
		}
	}

	/** Type 1 decryption with key r of data[from..to), dropping the first skip bytes. */
	private static byte[] decrypt(byte[] data, int from, int to, int r, int skip) {
		byte[] plain = new byte[Math.max(0, to - from - skip)];

		for (int i = from; i < to; i++) {
			int c = data[i] & 0xFF;
			if (i - from >= skip)
				plain[i - from - skip] = (byte) (c ^ r >> 8);
			r = (c + r) * 52845 + 22719 & 0xFFFF;
		}
		return plain;
	}
}
