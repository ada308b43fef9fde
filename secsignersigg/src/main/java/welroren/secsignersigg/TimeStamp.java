package welroren.secsignersigg;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * An RFC 3161 time-stamp token (a CMS SignedData over a TSTInfo), read and checked by BouncyCastle.
 */
class TimeStamp {
	private final byte[] encoded;
	private final TimeStampToken token;

	/**
	 * @param contentInfo the token's ContentInfo
	 */
	public TimeStamp(Asn1Object contentInfo) throws ParseException {
		encoded = contentInfo.getEncoded();
		try {
			token = new TimeStampToken(new CMSSignedData(encoded));
		} catch (CMSException | TSPException | IOException | IllegalArgumentException e) {
			throw new ParseException("Not a time-stamp token: " + e.getMessage(), 0);
		}
	}

	public Date getGenTime() {
		return token.getTimeStampInfo().getGenTime();
	}

	/** The DER encoding of the token. */
	public byte[] getBytes() {
		return encoded;
	}

	public byte[] getEncoded() {
		return encoded;
	}

	/** The hash algorithm of the message imprint. */
	public AlgorithmIdentifier getImprintAlgorithm() {
		return new AlgorithmIdentifier(new ObjectIdentifier(token.getTimeStampInfo().getMessageImprintAlgOID().getId()),
			null);
	}

	/** The digest algorithm of the TSA's signature. */
	public AlgorithmIdentifier getDigestAlgorithm() {
		return new AlgorithmIdentifier(new ObjectIdentifier(
			token.toCMSSignedData().getSignerInfos().get(token.getSID()).getDigestAlgOID()), null);
	}

	/** Begin: when the TSA's digest algorithm expires; end: when its key (scheme and size) expires. */
	public ExpirationDates getExpirationDates() throws ParseException {
		return new SignedData(encoded).getExpirationDates(0);
	}

	/**
	 * Verifies the token: its imprint against the data (hashed with the imprint's algorithm) or the
	 * hash, its signature (BouncyCastle also checks that the TSA certificate is one for time stamping
	 * and was valid at the generation time) and, if a context is given, the chain of the TSA
	 * certificate at the date.
	 *
	 * @param data the time-stamped data, null if hash is given
	 * @param hash the time-stamped hash, null if data is given
	 * @param at the date the TSA certificate's chain is validated at, null for now
	 * @param context null to leave the TSA certificate unvalidated
	 * @param messages gets the texts of the chain validation as VerificationResult 70
	 * @param certs gets the TSA certificate's chain
	 * @param indices gets the index in certs where this chain begins
	 * @param results gets a VerificationResult for each check: 71 passed, 70 failed
	 * @param flags not used by this check
	 * @param multipleRecords not used by this check
	 * @param indirectCertProof not used by this check
	 * @return whether all checks passed
	 */
	public boolean verify(byte[] data, byte[] hash, Date at, ValidationContext context, Vector messages,
			Vector certs, Vector indices, Vector results, int flags, boolean multipleRecords,
			boolean indirectCertProof) throws ParseException {
		TimeStampTokenInfo info = token.getTimeStampInfo();
		String name = "The time stamp of " + getGenTime();
		if (null != data) {
			HashAlgorithm algorithm = HashAlgorithmFactory.getByOid(info.getMessageImprintAlgOID().getId());
			algorithm.reset();
			algorithm.update(data);
			hash = algorithm.digest();
		}
		if (!Arrays.equals(hash, info.getMessageImprintDigest()))
			return fail(results, name + " does not cover the hash " + (null == hash ? null : Hex.encode(hash)) + ".");

		@SuppressWarnings("unchecked")
		Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
		if (matches.isEmpty())
			return fail(results, name + " does not hold the TSA certificate.");
		X509CertificateHolder certificate = matches.iterator().next();
		try {
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(HashAlgorithm.PROVIDER)
				.build(certificate));
		} catch (TSPException | OperatorCreationException | CertificateException e) {
			return fail(results, name + " is not validly signed: " + e.getMessage());
		}
		results.add(new VerificationResult(71, name + " covers the hash and is validly signed."));
		if (null == context)
			return true;

		CardSlot tsa;
		try {
			tsa = new CardSlot(certificate.getEncoded());
		} catch (CertificateException | IOException e) {
			return fail(results, name + ": the TSA certificate cannot be read: " + e.getMessage());
		}
		Vector texts = new Vector();
		indices.add(Integer.valueOf(certs.size()));
		if (1 != context.validate(tsa, at, texts, certs, false, false, false)) {
			for (Object text : texts)
				messages.add(new VerificationResult(70, (String) text));
			return fail(results, name + ": the TSA certificate " + tsa + " is not valid.");
		}
		results.add(new VerificationResult(71, name + ": the TSA certificate " + tsa + " is valid."));
		return true;
	}

	private static boolean fail(Vector results, String text) {
		results.add(new VerificationResult(70, text));
		return false;
	}
}
