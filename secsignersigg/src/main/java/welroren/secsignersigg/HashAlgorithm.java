package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A reusable digest with the names, OID, XMLDSig URIs and suitability date of its algorithm.
 * Callers reset it before each use.
 */
abstract class HashAlgorithm {
	static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	private final MessageDigest digest;
	private final String name;
	private final String oid;
	private final String algorithmUri;
	private final String rsaUri;
	private final String rsaPssUri;
	private final String ecdsaUri;
	private final Date expirationDate;

	protected HashAlgorithm(String name, String oid, String algorithmUri, String rsaUri, String rsaPssUri,
			String ecdsaUri, int expirationYear) {
		try {
			digest = MessageDigest.getInstance(name, PROVIDER);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		this.name = name;
		this.oid = oid;
		this.algorithmUri = algorithmUri;
		this.rsaUri = rsaUri;
		this.rsaPssUri = rsaPssUri;
		this.ecdsaUri = ecdsaUri;
		this.expirationDate = new GregorianCalendar(expirationYear, Calendar.DECEMBER, 31, 23, 59, 59).getTime();
	}

	public void reset() {
		digest.reset();
	}

	public void update(byte[] data) {
		digest.update(data);
	}

	public byte[] digest() {
		return digest.digest();
	}

	/** The JCA name, e.g. "SHA-256". */
	public String getName() {
		return name;
	}

	public String getOid() {
		return oid;
	}

	/** The XMLDSig DigestMethod URI. */
	public String getAlgorithmUri() {
		return algorithmUri;
	}

	public String getRsaUri() {
		return rsaUri;
	}

	public String getRsaPssUri() {
		return rsaPssUri;
	}

	public String getEcdsaUri() {
		return ecdsaUri;
	}

	/** RSA-PSS salt length: the digest length. */
	public int getSaltLength() {
		return digest.getDigestLength();
	}

	/** The date after which the algorithm no longer counts as suitable. */
	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Checks the algorithm against the signing time, or the validation date when there is none
	 * (now when both are null): code 70 when it had expired by then, else code 71 if addResults.
	 */
	public void validate(Date validationDate, Date signingTime, boolean checkOnly, int bits, int fieldBits,
			boolean addResults, Vector<VerificationResult> results) {
		validate(getName(), getExpirationDate(), validationDate, signingTime, addResults, results);
	}

	static void validate(String name, Date expiration, Date validationDate, Date signingTime,
			boolean addResults, Vector<VerificationResult> results) {
		Date at = null != signingTime ? signingTime : null != validationDate ? validationDate : new Date();
		String until = new SimpleDateFormat("dd.MM.yyyy").format(expiration);
		if (expiration.before(at))
			results.add(new VerificationResult(70, name + " is not suitable after " + until));
		else if (addResults)
			results.add(new VerificationResult(71, name + " is suitable until " + until));
	}
}
