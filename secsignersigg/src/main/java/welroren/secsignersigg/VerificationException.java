/*
 * A checked exception that carries only a message, with no cause.
 */
package welroren.secsignersigg;

class VerificationException extends Exception {
	public VerificationException(String message) {
		super(message);
	}
}
