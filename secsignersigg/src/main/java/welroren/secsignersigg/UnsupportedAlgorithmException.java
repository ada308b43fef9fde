/*
 * A ParseException that carries only a message; its error offset is always 0.
 */
package welroren.secsignersigg;

import java.text.ParseException;

class UnsupportedAlgorithmException extends ParseException {
	public UnsupportedAlgorithmException(String message) {
		super(message, 0);
	}
}
