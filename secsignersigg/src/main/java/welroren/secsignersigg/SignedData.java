package welroren.secsignersigg;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * A CMS SignedData (PKCS#7), parsed and verified by BouncyCastle.
 */
class SignedData {
	private final CMSSignedData cms;
	private final List<SignerInformation> signers;

	public SignedData(byte[] encoded) throws ParseException {
		try {
			cms = new CMSSignedData(encoded);
		} catch (CMSException e) {
			throw new ParseException("Not a CMS SignedData: " + e.getMessage(), 0);
		}
		signers = new ArrayList<>(cms.getSignerInfos().getSigners());
	}

	private SignerInformation signer(int index) throws ParseException {
		if (index < 0 || index >= signers.size())
			throw new ParseException("The signature has no signer " + index, 0);
		return signers.get(index);
	}

	/** The certificate of signer index, taken from the certificates of the SignedData. */
	public CardSlot getSignerCertificate(int index) throws ParseException {
		@SuppressWarnings("unchecked")
		Collection<X509CertificateHolder> matches = cms.getCertificates().getMatches(signer(index).getSID());
		if (matches.isEmpty())
			throw new ParseException("The certificate of signer " + index + " is not in the signature", 0);
		try {
			return new CardSlot(matches.iterator().next().getEncoded());
		} catch (CertificateException | IOException e) {
			throw new ParseException("The certificate of signer " + index + " cannot be read: " + e, 0);
		}
	}

	/**
	 * Verifies the signature of signer index over the embedded content and, when a context is given,
	 * the signer's certificate chain through it at the date (null: now).
	 *
	 * @param messages gets the texts of the chain validation; may be null
	 * @return whether the signature is intact (and the chain valid)
	 * @throws ValidationException if the hash algorithm had expired at the signing time (or the date, or now)
	 */
	public boolean verify(int index, Date date, ValidationContext context, boolean checkCRLs,
			boolean trustSelfSigned, Vector<String> messages) throws ValidationException, ParseException {
		SignerInformation signer = signer(index);
		HashAlgorithm hash = HashAlgorithmFactory.getByOid(signer.getDigestAlgOID());
		Date signingTime = getDate(index);
		Date at = null != signingTime ? signingTime : null != date ? date : new Date();
		if (hash.getExpirationDate().before(at))
			throw new ValidationException(hash.getName() + " had expired on " + hash.getExpirationDate());
		CardSlot certificate = getSignerCertificate(index);
		boolean intact;
		try {
			intact = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(HashAlgorithm.PROVIDER)
				.build(certificate.getCertificate()));
		} catch (CMSException | OperatorCreationException e) {
			Log.debug("CMS signature " + index + " not verified: " + e);
			intact = false;
		}
		if (!intact || null == context)
			return intact;
		Vector<CardSlot> chain = new Vector<>();
		Vector<String> texts = null != messages ? messages : new Vector<>();
		return 1 == context.validate(certificate, date, texts, chain, false, checkCRLs, trustSelfSigned);
	}

	/** The embedded content, or null if the signature is detached. */
	public byte[] getContent() {
		return null == cms.getSignedContent() ? null : (byte[]) cms.getSignedContent().getContent();
	}

	/** The signing time of signer index (signed attribute), or null if it has none. */
	public Date getDate(int index) throws ParseException {
		AttributeTable attributes = signer(index).getSignedAttributes();
		Attribute signingTime = null == attributes ? null : attributes.get(CMSAttributes.signingTime);
		return null == signingTime ? null : Time.getInstance(signingTime.getAttrValues().getObjectAt(0)).getDate();
	}

	public Date getSigningTime(int index) throws ParseException {
		return getDate(index);
	}

	/** The signature value of signer index. */
	public byte[] getSignatureData(int index) throws ParseException {
		return signer(index).getSignature();
	}

	/** Begin: when the signer's hash algorithm expires; end: when its key (scheme and size) expires. */
	public ExpirationDates getExpirationDates(int index) throws ParseException {
		CardSlot certificate = getSignerCertificate(index);
		Date keyExpiration;
		if (0 != certificate.getKeyBytes()) {
			keyExpiration = new RsaSignatureScheme().getExpirationInfo(certificate.getKeyBytes() << 3, -1);
		} else {
			EcKeyParams key = certificate.getKeyParams();
			if (null == key)
				throw new UnsupportedAlgorithmException("Unsupported key of signer " + index + ": "
					+ certificate.getCertificate().getPublicKey().getAlgorithm());
			keyExpiration = new EcdsaSignatureScheme(key.getCurve())
				.getExpirationInfo(key.getCurve().getField().bitLength(), key.getKeyBits());
		}
		return new ExpirationDates(signer(index).getDigestAlgOID(), keyExpiration);
	}
}
