/*
 * A checked exception that carries a message and no cause.
 */
package welroren.secsignersigg;

class ValidationException extends Exception {
	public ValidationException(String message) {
		super(message);
	}
}
