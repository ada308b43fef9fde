/*
 * Parses an embedded PDF font program into the inherited instructions map: FontFile data takes the
 * inherited Type 1 path and FontFile3 data the CFF path here. The CFF path walks the header, Name
 * INDEX, Top DICT INDEX, String INDEX and Global Subrs INDEX in file order. It then interprets the
 * Top DICT to collect charset, encoding, CharStrings, Private, FDArray and FDSelect offsets into
 * fields. Those fields drive reading the charset, mapping codes to glyph names, and storing
 * CharStrings and subroutines as byte ranges. The shared cursor position is moved by most readers,
 * so the calls must keep parseCffFont's order.
 */
package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Arrays;

class CffFontParser extends FontProgramBase {

	// compact font format specific members
	private int charsetOffset = 0;
	private int encodingOffset = 0;
	private int charStringsOffset = 0;
	/**
	 * This is the shared read cursor; each INDEX reader expects it at the start of its structure
	 * and moves it past that structure.
	 */
	protected int position;
	/**
	 * Both stay -1 until a Private operator is read; only their sum is used, as the end of the
	 * Private DICT.
	 */
	private int privateSize = -1;
	private int privateOffset = -1;
	/**
	 * These are set by readStringIndex and used by getString. stringDataOffset is the byte before
	 * the first string, so the 1-based INDEX offsets add to it directly.
	 */
	protected int stringDataOffset;
	protected int stringIndexOffset;
	protected int offSize;
	/**
	 * A value of -1 means the operator was absent; fdSelectOffset other than -1 after the Top DICT
	 * makes parseCffFont read the first FDArray dict too.
	 */
	private int fdArrayOffset = -1;
	private int fdSelectOffset = -1;

	// method definitions

	/**
	 * Constructs a new CFF font parser by calling the base constructor
	 * for initialization and enables reading of the private dictionary.
	 * 
	 * @param page Passed on to the base constructor.
	 * @param name Passed on to the base constructor.
	 * @param content Font program in PDF document.
	 * 
	 */
	public CffFontParser(int page, String name, byte[] content) {
		super(page, name, content);
		// This lets interpretDict record the operands of the Private operator.
		super.readPrivateDict = true;
	}
	
	/**
	 * Parse a font program, depending on the type of its font file.
	 * 
	 * @param fontSubset Subset of glyphs present in the PDF font program.
	 * 
	 * @throws ParseException
	 * 
	 */
	@Override
	protected void parseFontProgram(FontEncoding fontSubset) throws ParseException {

		// Any other font file type leaves the font unparsed.
		if (super.fontFileType.equals("FontFile"))
			parseType1Font(fontSubset);
		else if (super.fontFileType.equals("FontFile3"))
			parseCffFont(fontSubset);
	}
	
	/**
	 * Parse a compact font format (CFF) of a PDF font program.
	 * 
	 * @param fontSubset Subset of glyphs present in the PDF font program.
	 * 
	 * @throws ParseException
	 * 
	 */
	protected void parseCffFont(FontEncoding fontSubset) throws ParseException {
		// Byte 2 of the CFF header holds the header size, so the Name INDEX starts there.
		position = super.fontData[2];
		int offPos;
		int noNames;
		int[] charset;
		int dataOffset;
		int nDicts;
		byte indexOffSize;

		// skip the Name INDEX
		noNames = readUnsigned (position, 2);
		indexOffSize = super.fontData[position + 2];
		position += 3;
		// An INDEX is a two-byte count, an offSize byte, count+1 offsets and the data; offsets are
		// 1-based from the byte before the data, hence the -1. For example, count 1, offSize 1 and
		// offsets 1 and 5 give an end of p+1+5 = p+6, where p is the first offset.
		position = position + (noNames + 1) * indexOffSize - 1 +
				readUnsigned(position + noNames * indexOffSize, indexOffSize);

		// Top DICT INDEX
		nDicts = readUnsigned(position, 2);
		indexOffSize = super.fontData[position + 2];
		position += 3;
		dataOffset = position + (nDicts + 1) * indexOffSize - 1;
		// Only the first Top DICT is interpreted; its bounds come from the first two offsets.
		int topDictStart = dataOffset + readUnsigned(position, indexOffSize);
		int topDictEnd = dataOffset + readUnsigned(position + indexOffSize, indexOffSize);

		// position still points at the Top DICT offsets, so readStringIndex first jumps past this
		// INDEX. It leaves position at the Global Subrs INDEX, where readGlobalSubrs expects it.
		readStringIndex(dataOffset, nDicts, indexOffSize);
		readGlobalSubrs();
		interpretDict(topDictStart, topDictEnd, fontSubset);
		
		/* for CID fonts: interpret the first font dict of the FDArray */
		if (fdSelectOffset != -1) {
			// The FDArray dict goes through the same interpretDict. A Private operator in it
			// replaces the Top DICT values, and its lack of FDSelect resets fdSelectOffset.
			offPos = fdArrayOffset;
			nDicts = readUnsigned(offPos, 2);
			indexOffSize = super.fontData[offPos + 2];
			offPos += 3;
			dataOffset = offPos + (nDicts + 1) * indexOffSize - 1;
			interpretDict(dataOffset + readUnsigned(offPos, indexOffSize),
								 dataOffset + readUnsigned(offPos + indexOffSize, indexOffSize),
								 fontSubset);
		}

		// The count of the CharStrings INDEX is the glyph total; it sizes the charset and bounds
		// the encoding and CharStrings loops.
		position = charStringsOffset;
		noNames = readUnsigned (position, 2);
		charset = null;
		
		// Values 0, 1 and 2 select predefined charsets; any other value is the file offset of a
		// custom charset whose first byte is its format.
		switch (charsetOffset) {
		case 0:
			charset = CffConstants.isoAdobeCharset;
			break;
		case 1:
			charset = CffConstants.expertCharset;
			break;
		case 2:
			charset = CffConstants.expertSubsetCharset;
			break;
		default:
			charset = new int[noNames];
			charset[0] = 0; // always .notdef
			offPos = charsetOffset;
			
			switch (super.fontData[offPos++] & 0xFF) {
			case 0:
				for (int i = 1; i < noNames; i++) {
					charset[i] = readUnsigned(offPos, 2);
					offPos += 2;
				}
				break;
			case 1:
				// A format 1 range holds a first SID and a one-byte count of further glyphs. For
				// example, SID 100 with nLeft 2 gives the next three glyphs SIDs 100, 101 and 102.
				// Format 2 differs only in using a two-byte count.
				for (int i = 1; i < noNames;) {
					int sid = readUnsigned(offPos, 2);
					offPos += 2;
					int nLeft = super.fontData[offPos++] & 0xFF;
					for (int n = 0; n <= nLeft && i < noNames; n++) 
						charset[i++] = sid++;
				}
				break;
			case 2:
				for(int i=1; i < noNames;) { // for all SIDs
					int sid = readUnsigned(offPos, 2);
					offPos += 2;
					int nLeft = readUnsigned(offPos, 2);
					offPos += 2;
					for (int n = 0; n <= nLeft && i < noNames; n++) 
						charset[i++] = sid++;
				}
			}
			break;
		}
		readEncoding(noNames, charset, fontSubset);
		
		// readCharStrings reads offSize at position+2, so position must be back at the INDEX
		// start.
		position = charStringsOffset;
		readCharStrings(noNames, charset);
	    
		// The INDEX right after the Private DICT is read as the local subroutines, but only when
		// its count and offSize bytes lie inside the data.
		if (privateSize != -1) { // private dictionary present
			position = privateSize + privateOffset;
			if(position+2 < super.fontData.length) {
				noNames = readUnsigned (position, 2);
				if (noNames > 0)
					readLocalSubrs(noNames);
			}
		}
	}
	
	private final String[] readStringIndex(int offset, int index, int size) {
		int count;

		// This jumps from the caller's offset array to that INDEX's end via its last offset, which
		// is where the String INDEX begins.
		position = offset + readUnsigned(position + index * size, size);        
			
		count = readUnsigned(position, 2);
		if (count == 0) { // an empty INDEX is its count alone
			position += 2;
			return new String[0];
		}
		offSize = super.fontData[position + 2];
		position += 3;
		stringIndexOffset = position;
		stringDataOffset = position + (count + 1) * offSize - 1;
		position = stringDataOffset +
				readUnsigned(position + count * offSize, offSize);

		int[] stringIndex = new int[count + 2];
		String[] strings = new String[count + 2];
		
		int c = 0;
		for(int i = stringIndexOffset; c < count + 1; i += offSize) {
			stringIndex[c++] = readUnsigned(i, offSize);
		}
		stringIndex[count + 1] = position - stringDataOffset;

		int pos = 0;
		for(int i = 0; i < count + 1; i++) {
			StringBuffer sb = new StringBuffer();
			for(int j = pos; j < stringIndex[i]; j++)
				sb.append((char) super.fontData[stringDataOffset + j]);
			pos = stringIndex[i];
			strings[i] = sb.toString();
		}
		
		return strings;
	}
	
	/**
	 * Read the CharStrings INDEX into the instructions mapping.
	 */
	private final void readCharStrings(int noNames, int[] charset) {
		
		int indexOffSize, dataOffset;
		int pos = 0;
		byte[] data;

		try {
		indexOffSize = super.fontData[position + 2];
		position += 3;
		pos = position;    
		dataOffset = position + (noNames + 1) * indexOffSize - 1;
			
		// This leaves position at the end of the CharStrings INDEX, and that value also closes the
		// last range in offsets.
		position = dataOffset + 
				readUnsigned(position + noNames * indexOffSize, indexOffSize);

		int[] offsets = new int[noNames + 2];
		int f = 0;
		for(int i = pos; f < noNames + 1; i += indexOffSize) {
			offsets[f++] = dataOffset + readUnsigned(i, indexOffSize);
		}
		offsets[noNames + 1] = position;

		int len = offsets[0];
		for(int i = 1; i < noNames + 1; i++) {
			// Glyph i-1 spans offsets[i-1] to offsets[i].
			data = copyFontData(len, offsets[i]);
			// CID fonts key each glyph by its CID number as text; other fonts key it by its glyph
			// name from getString.
			if(super.cidFont)
				super.instructions.put(String.valueOf(charset[i -1]), data);
			else {
				String s = getString(charset[i - 1], stringIndexOffset,
						stringDataOffset, offSize);
				super.instructions.put(s, data);
			}
			len = offsets[i];
		}
		} catch (Exception e) {
			// A failure is only logged, so glyphs stored before it stay in the map and the rest
			// are absent.
			Log.logException(e);
		}
	}

	private final byte[] copyFontData(int from, int to) {
		// Only the end is clamped; for example, the range 10..500 in 300 bytes copies bytes 10 to
		// 299.
		return Arrays.copyOfRange(super.fontData, from,
				Math.min(to, super.fontData.length));
	}

	private final int subrBias(int nSubrs) {
		int bias;

		// These thresholds follow the Type 2 charstring bias rules; for example, 1500 subroutines
		// give a bias of 1131.
		if (nSubrs < 1240) bias = 107;
		else if (nSubrs < 33900) bias = 1131;
		else bias = 32768;

		return bias;
	}
	
	/**
	 * Read the global subroutines into the instructions mapping.
	 */
	private final void readGlobalSubrs() {

		int offSize, count, dataOffset, pos;
		byte[] globals;

		// position must be at the start of the Global Subrs INDEX.
		offSize = super.fontData[position + 2] & 0xff;
		count = readUnsigned(position, 2);
		position += 3;
		if (count > 0) {
			// set up read position
			pos = position;
			// calculate view offset
			dataOffset = position + (count + 1) * offSize - 1;
			// set up string index position
			position = dataOffset +
					readUnsigned(position + count * offSize, offSize);
			// read subroutines into set of byte arrays
			
			int[] offsets = new int[count + 2];
			int f = 0;
			for(int i = pos; f < count + 1; i += offSize) {
				offsets[f++] = dataOffset + readUnsigned(i, offSize);
			}
			offsets[count + 1] = position;
			super.globalSubrBias = subrBias(count);

			int len = offsets[0];
			for(int i = 1; i < count + 1; i++) {
				globals = copyFontData(len, offsets[i]);
				// Global subroutine n is stored under "global" followed by n, counting from 0.
				super.instructions.put("global" + (i - 1), globals);
				len = offsets[i];
			}
		}
	}
	
	/**
	 * Read local subroutines of a type1 font program into the
	 * instructions mapping.
	 * 
	 * @param noLocals Number of local subroutines.
	 * 
	 */
	private final void readLocalSubrs(int noLocals) {

		int offSize, length, dataOffset, pos;
		byte[] locals;

		// The caller has already read the count at position, so only offSize is taken here.
		offSize = super.fontData[position + 2];
		position += 3;
		
		pos = position;
		dataOffset = position + (noLocals + 1) * offSize - 1;
		length = position + noLocals * offSize;
		// When the offset array would run past the data, position falls back to the last byte,
		// which then ends the final range.
		if (length < super.fontData.length)
			position = dataOffset + readUnsigned(length, offSize);
		else
			position = super.fontData.length - 1;

		int[] offsets = new int[noLocals + 2];
		for(int f = 0; f < noLocals + 1; f++) {
			if(pos + offSize < super.fontData.length)
				offsets[f] = dataOffset + readUnsigned(pos, offSize);
			pos += offSize;
		}
		offsets[noLocals + 1] = position;
		super.localSubrBias = subrBias(noLocals);

		int len = offsets[0];        
		for(int i = 1; i < noLocals + 1; i ++) {
			// Offsets left at zero because they lay outside the data are skipped, as are negative
			// offsets, offsets past the end, and any start of zero.
			if(len == 0 || offsets[i] > super.fontData.length || offsets[i] < 0
					|| offsets[i] == 0) continue;
			int ln = offsets[i] - len;
			if(ln > 0) {
				locals = Arrays.copyOfRange(super.fontData, len, len + ln);
				super.instructions.put("subrs" + (i -1), locals);
			}
			len = offsets[i];
		}
	}

	private final void interpretDict(int startPos, int endPos,
											FontEncoding fontSubset)
			throws ParseException {
		double[] operands = new double[48];
		boolean fdSelect = false;
		int nOps = 0;
		int pos = startPos;

		while (pos < endPos) {
			int currByte = super.fontData[pos] & 0xff;
			// Bytes 0 to 27 and byte 31 are treated as operators, and all other bytes start
			// operands; operator 12 is an escape to a second byte.
			if ((currByte <= 27) || (currByte == 31)) {
				int op = currByte;
				pos++;
				if (op == 12) { // escape operator
					switch (super.fontData[pos++] & 0xff) {
					case 7: // FontMatrix
						double[] fontMatrix = new double[6];
						System.arraycopy(operands, 0, fontMatrix, 0,
											fontMatrix.length);
						fontSubset.setFontMatrix(fontMatrix);
						break;
					case 30: // ROS, marks a CID font
						super.cidFont = true;
						break;
					case 36: // FDArray
						fdArrayOffset = (int) operands[0];
						break;
					case 37: // FDSelect
						fdSelectOffset = (int) operands[0];
						fdSelect = true;
						break;
					}
				} else {
					switch (op) {
					case 15: // charset
						charsetOffset = (int)operands[0];
						break;
					case 16: // Encoding
						encodingOffset = (int)operands[0];
						break;
					case 17: // CharStrings
						charStringsOffset = (int)operands[0];
						break;
					case 18: // Private
						if(super.readPrivateDict) {
							// parseCffFont uses only the sum of these two values, to reach the
							// INDEX after the Private DICT.
							privateSize = (int)operands[1];
							privateOffset = (int)operands[0];
						}
						break;
					}
				}
				// Each operator uses the operands collected since the previous operator.
				nOps = 0;
			} else  {
				// pos advances to the position that readOperand returns.
				pos = readOperand(super.fontData, pos, operands, nOps++);
			}
		}

		// fdSelectOffset keeps its value only if this dict had FDSelect itself, so reading the
		// FDArray dict afterward sets it back to -1.
		if (!fdSelect) {
			fdSelectOffset = -1;
		}
	}

	private final int readUnsigned(int pos, int size) {
		
		int product = 0;
		
		for(int i = 0; i < size; i++) {
			// Bytes are read big-endian: 0x01 0x02 with size 2 give 258.
			product = product << 8;
			product += (super.fontData[pos + i] & 0xFF);
		}
		return product;
	}
	
	private final String getString(int sid, int stringIndex,
			int stringData, int offSize) {
	
		String s = null;
		
		// SIDs below the standard string count name standard strings; higher SIDs index the String
		// INDEX after that count is subtracted.
		if(sid < CffConstants.standardStrings.length) // standard strings
			s = CffConstants.standardStrings[sid];
		else { // custom glyph name
			sid -= CffConstants.standardStrings.length;
            // The start and end come from consecutive 1-based offsets added to the byte before the
            // string data.
            int stringStart = stringData + readUnsigned(stringIndex + sid
            		* offSize, offSize);
            int stringLength = stringData + readUnsigned(stringIndex + (sid + 1)
            				   * offSize, offSize) - stringStart;
			// Names are cut to 255 bytes.
			if (stringLength > 0xFF)
				stringLength = 0xFF;
            try {
				s = new String(super.fontData, stringStart, stringLength, "UTF-8"); 
			} catch (UnsupportedEncodingException e1) {
				throw new IllegalStateException("JVM does not know UTF-8: " +
							e1.getMessage());
			}
		}
		
		return s;
	}

	/**
	 * Read the encoding of the font program and map the codes to glyph names.
	 */
	private final void readEncoding(int noNames, int[] charset, FontEncoding fontSubset) {
		int encodingData, format, nCodes;
		String name;

		// Values 0 and 1 select predefined encodings. Any other value is the offset of a custom
		// encoding: its low seven format bits choose a code array or ranges, and its high bit adds
		// a supplement.
		switch (encodingOffset) {
		case 0:
			super.encodingType = 1;
			if (super.encoding == -1)
				setBaseEncoding(super.encodingType);
			if (super.cidFont) {
				try {
					for (int i = 1; i < noNames; i++) {
						// Each glyph of a CID font is mapped with its CID as both code and name.
						name = String.valueOf(charset[i]); // a CID, as in readCharStrings
						mapGlyph(charset[i], name, fontSubset);
					}
				} catch (Exception e) {
					Log.logException(e);
				}
			}
			break;
		case 1:
			super.encodingType = 3;
			if (super.encoding == -1)
				setBaseEncoding(super.encodingType);
			break;
		default:
			encodingData = encodingOffset;
			format = super.fontData[encodingData++] & 0xFF;
			if ((format & 0x7F) == 0) { // code array encoding
				// The count byte excludes .notdef, so adding one lets glyphs 1..N each take the
				// next code byte; the count is capped at the glyph total.
				nCodes = (super.fontData[encodingData++] & 0xFF) + 1;
				if (nCodes > noNames)
					nCodes = noNames;
				for (int i = 1; i < nCodes; i++) {
					name = getString(charset[i], stringIndexOffset,
										stringDataOffset, offSize);
					mapGlyph(super.fontData[encodingData++] & 0xFF, name, fontSubset);
				}
			} else if ((format & 0x7F) == 1) { // range encoding
				int i = 1;
				// Each range gives a first code and a count of further codes; for example, code 65
				// with nLeft 1 maps the next two glyphs to 65 and 66.
				int nRanges = super.fontData[encodingData++] & 0xFF;
				for (int r = 0; r < nRanges; r++) {
					int code = super.fontData[encodingData++] & 0xFF;
					int nLeft = super.fontData[encodingData++] & 0xFF;
					for (int n = 0; n <= nLeft && i < noNames; n++) {
						name = getString(charset[i], stringIndexOffset,
											stringDataOffset, offSize);
						mapGlyph(code, name, fontSubset);
						i++;
						code++;
					}
				}
			}

			// add supplement if format 0 or format 1
			if ((format & 0x80) != 0) {
				// The supplement is a count byte followed by pairs of a code byte and a two-byte
				// SID.
				nCodes = super.fontData[encodingData++] & 0xFF;
				for (int i = 0; i < nCodes; i++) {
					int code = super.fontData[encodingData++] & 0xFF;
					int sid = readUnsigned(encodingData, 2);
					encodingData += 2;
					name = getString(sid, stringIndexOffset,
										stringDataOffset, offSize);
					mapGlyph(code, name, fontSubset);
				}
			}
		}
	}
}
