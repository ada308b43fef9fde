/*
 * Builds the Compact Font Format lookup tables once, at class load, from compact lists of bounds.
 * standardStrings is split on single spaces, so each word's index is its SID. The charsets are
 * arrays indexed by glyph id that hold SIDs, made by ranges. The encodings are 256-entry arrays
 * indexed by character code, made by encoding, which pairs a list of SIDs with a list of codes
 * position by position; standardEncoding, for example, gives SIDs 1 to 149 the listed codes in
 * order, so code 32 gets SID 1. expertEncoding takes expertCharset without glyph 0 as its SID
 * list, so it relies on expertCharset being declared, and thus initialised, above it; reordering
 * the fields would hand it null.
 */
package welroren.secsignersigg;

import java.util.Arrays;

/**
 * Tables of the Compact Font Format specification (Adobe Technical Note 5176, Appendices A-C):
 * the standard strings, the predefined charsets (glyph id to string id) and the predefined
 * encodings (code to string id, 0 = not encoded).
 */
final class CffConstants {

	/** The 391 standard strings, SID 0-390. */
	static final String[] standardStrings = (".notdef space exclam quotedbl numbersign dollar percent"
			+ " ampersand quoteright parenleft parenright asterisk plus comma hyphen period slash zero one"
			+ " two three four five six seven eight nine colon semicolon less equal greater question at"
			+ " A B C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft backslash bracketright"
			+ " asciicircum underscore quoteleft a b c d e f g h i j k l m n o p q r s t u v w x y z"
			+ " braceleft bar braceright asciitilde exclamdown cent sterling fraction yen florin section"
			+ " currency quotesingle quotedblleft guillemotleft guilsinglleft guilsinglright fi fl endash"
			+ " dagger daggerdbl periodcentered paragraph bullet quotesinglbase quotedblbase quotedblright"
			+ " guillemotright ellipsis perthousand questiondown grave acute circumflex tilde macron breve"
			+ " dotaccent dieresis ring cedilla hungarumlaut ogonek caron emdash AE ordfeminine Lslash"
			+ " Oslash OE ordmasculine ae dotlessi lslash oslash oe germandbls onesuperior logicalnot mu"
			+ " trademark Eth onehalf plusminus Thorn onequarter divide brokenbar degree thorn"
			+ " threequarters twosuperior registered minus eth multiply threesuperior copyright Aacute"
			+ " Acircumflex Adieresis Agrave Aring Atilde Ccedilla Eacute Ecircumflex Edieresis Egrave"
			+ " Iacute Icircumflex Idieresis Igrave Ntilde Oacute Ocircumflex Odieresis Ograve Otilde"
			+ " Scaron Uacute Ucircumflex Udieresis Ugrave Yacute Ydieresis Zcaron aacute acircumflex"
			+ " adieresis agrave aring atilde ccedilla eacute ecircumflex edieresis egrave iacute"
			+ " icircumflex idieresis igrave ntilde oacute ocircumflex odieresis ograve otilde scaron"
			+ " uacute ucircumflex udieresis ugrave yacute ydieresis zcaron exclamsmall Hungarumlautsmall"
			+ " dollaroldstyle dollarsuperior ampersandsmall Acutesmall parenleftsuperior"
			+ " parenrightsuperior twodotenleader onedotenleader zerooldstyle oneoldstyle twooldstyle"
			+ " threeoldstyle fouroldstyle fiveoldstyle sixoldstyle sevenoldstyle eightoldstyle"
			+ " nineoldstyle commasuperior threequartersemdash periodsuperior questionsmall asuperior"
			+ " bsuperior centsuperior dsuperior esuperior isuperior lsuperior msuperior nsuperior"
			+ " osuperior rsuperior ssuperior tsuperior ff ffi ffl parenleftinferior parenrightinferior"
			+ " Circumflexsmall hyphensuperior Gravesmall Asmall Bsmall Csmall Dsmall Esmall Fsmall Gsmall"
			+ " Hsmall Ismall Jsmall Ksmall Lsmall Msmall Nsmall Osmall Psmall Qsmall Rsmall Ssmall Tsmall"
			+ " Usmall Vsmall Wsmall Xsmall Ysmall Zsmall colonmonetary onefitted rupiah Tildesmall"
			+ " exclamdownsmall centoldstyle Lslashsmall Scaronsmall Zcaronsmall Dieresissmall Brevesmall"
			+ " Caronsmall Dotaccentsmall Macronsmall figuredash hypheninferior Ogoneksmall Ringsmall"
			+ " Cedillasmall questiondownsmall oneeighth threeeighths fiveeighths seveneighths onethird"
			+ " twothirds zerosuperior foursuperior fivesuperior sixsuperior sevensuperior eightsuperior"
			+ " ninesuperior zeroinferior oneinferior twoinferior threeinferior fourinferior fiveinferior"
			+ " sixinferior seveninferior eightinferior nineinferior centinferior dollarinferior"
			+ " periodinferior commainferior Agravesmall Aacutesmall Acircumflexsmall Atildesmall"
			+ " Adieresissmall Aringsmall AEsmall Ccedillasmall Egravesmall Eacutesmall Ecircumflexsmall"
			+ " Edieresissmall Igravesmall Iacutesmall Icircumflexsmall Idieresissmall Ethsmall"
			+ " Ntildesmall Ogravesmall Oacutesmall Ocircumflexsmall Otildesmall Odieresissmall OEsmall"
			+ " Oslashsmall Ugravesmall Uacutesmall Ucircumflexsmall Udieresissmall Yacutesmall"
			+ " Thornsmall Ydieresissmall 001.000 001.001 001.002 001.003 Black Bold Book Light Medium"
			+ " Regular Roman Semibold").split(" ");

	/** Charset 0, ISOAdobe: SID 0-228 in order. */
	static final int[] isoAdobeCharset = ranges(0, 228);

	/** Charset 1, Expert (166 glyphs). */
	static final int[] expertCharset = ranges(0, 1, 229, 238, 13, 15, 99, 99, 239, 248, 27, 28,
			249, 265, 266, 266, 109, 110, 267, 318, 158, 158, 155, 155, 163, 163, 319, 326,
			150, 150, 164, 164, 169, 169, 327, 378);

	/** Charset 2, ExpertSubset (87 glyphs). */
	static final int[] expertSubsetCharset = ranges(0, 1, 231, 232, 235, 238, 13, 15, 99, 99,
			239, 248, 27, 28, 249, 251, 253, 266, 109, 110, 267, 270, 272, 272, 300, 302,
			305, 305, 314, 315, 158, 158, 155, 155, 163, 163, 320, 326, 150, 150, 164, 164,
			169, 169, 327, 346);

	/** Encoding 0, Standard: code to SID. */
	static final int[] standardEncoding = encoding(ranges(1, 149), ranges(32, 126, 161, 175,
			177, 180, 182, 189, 191, 191, 193, 200, 202, 203, 205, 208, 225, 225, 227, 227,
			232, 235, 241, 241, 245, 245, 248, 251));

	/** Encoding 1, Expert: code to SID, the Expert charset in code order. */
	static final int[] expertEncoding = encoding(Arrays.copyOfRange(expertCharset, 1, 166),
			ranges(32, 34, 36, 63, 65, 69, 73, 73, 76, 79, 82, 84, 86, 91, 93, 126, 161, 163,
					166, 170, 172, 172, 175, 175, 178, 179, 182, 184, 188, 197, 200, 255));

	private CffConstants() {
	}

	/** Concatenates the inclusive ranges first0, last0, first1, last1, ... */
	private static int[] ranges(int... bounds) {
		// Each pair is inclusive, so ranges(0, 1, 229, 231) counts 2 + 3 = 5 and yields {0, 1,
		// 229, 230, 231}. This first pass sizes the array exactly.
		int n = 0;
		// An odd number of bounds throws ArrayIndexOutOfBoundsException when the missing last
		// bound is read.
		for (int i = 0; i < bounds.length; i += 2)
			n += bounds[i + 1] - bounds[i] + 1;
		int[] values = new int[n];
		// The count is reused as the write position for the second pass, which visits the pairs in
		// the same order.
		n = 0;
		// Values keep the given order rather than being sorted, so a table can jump back, as
		// expertCharset does when it goes from 238 to 13.
		for (int i = 0; i < bounds.length; i += 2)
			for (int v = bounds[i]; v <= bounds[i + 1]; v++)
				values[n++] = v;
		return values;
	}

	/** Code to SID table giving sids[i] the code codes[i]. */
	private static int[] encoding(int[] sids, int[] codes) {
		// The array starts zero-filled, so every code not listed maps to SID 0, the not-encoded
		// value.
		int[] table = new int[256];
		// The codes drive the loop: encoding({5, 7}, {32, 33}) sets table[32] = 5 and table[33] =
		// 7. Extra SIDs beyond the codes are ignored, while fewer SIDs than codes, or a code above
		// 255, throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < codes.length; i++)
			table[codes[i]] = sids[i];
		// A code listed twice keeps the SID of its last occurrence.
		return table;
	}
}
