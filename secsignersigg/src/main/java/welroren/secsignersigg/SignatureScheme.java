package welroren.secsignersigg;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * A signature scheme, with the date until which a key size counts as suitable.
 */
abstract class SignatureScheme {
	public abstract String getName();

	/**
	 * The date after which a key of the size no longer counts as suitable.
	 *
	 * @param bits RSA modulus bits, or the curve's field bits
	 * @param keyBits the EC key bits, -1 for RSA
	 */
	public abstract Date getExpirationInfo(int bits, int keyBits);

	/** As HashAlgorithm.validate, for the key size. */
	public void validate(Date validationDate, Date signingTime, boolean checkOnly, int bits, int fieldBits,
			boolean addResults, Vector<VerificationResult> results) {
		HashAlgorithm.validate(getName() + " " + bits, getExpirationInfo(fieldBits < 0 ? bits : fieldBits, bits),
			validationDate, signingTime, addResults, results);
	}

	protected static Date endOfYear(int year) {
		return new GregorianCalendar(year, Calendar.DECEMBER, 31, 23, 59, 59).getTime();
	}
}
