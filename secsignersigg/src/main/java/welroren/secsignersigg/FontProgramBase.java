/*
 * An abstract layer that only passes page, name and program bytes to FontProgram.
 */
package welroren.secsignersigg;

abstract class FontProgramBase extends FontProgram {
	
	public FontProgramBase(int page, String name, byte[] fontProgram) {
		super(page, name, fontProgram);
	}
}
