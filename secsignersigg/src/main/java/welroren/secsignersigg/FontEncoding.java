package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

/**
 * What parsing a font program gives the caller besides the glyph programs: the font matrix and
 * the code to glyph name map (for a CID-keyed font the glyph name is the CID).
 */
class FontEncoding {
	/** the CFF Top DICT default (TN 5176) when the program leaves FontMatrix out */
	private double[] fontMatrix = {0.001, 0, 0, 0.001, 0, 0};
	private final Map<Integer, String> glyphNames = new HashMap<Integer, String>();

	void setFontMatrix(double[] fontMatrix) {
		this.fontMatrix = fontMatrix;
	}

	double[] getFontMatrix() {
		return fontMatrix;
	}

	void setGlyphName(int code, String glyph) {
		glyphNames.put(code, glyph);
	}

	/** The glyph name for a character code, null if the code is not mapped. */
	String getGlyphName(int code) {
		return glyphNames.get(code);
	}
}
