package welroren.secsignersigg;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Validates certificate chains (PKIX) against the trusted roots of its settings.
 */
class ValidationContext {
	private final ValidationSettings settings;
	private CardSlot[] intermediates = new CardSlot[0];

	public ValidationContext(ValidationSettings settings) {
		this.settings = settings;
	}

	public void setIntermediateCertificates(CardSlot[] intermediates) {
		this.intermediates = null == intermediates ? new CardSlot[0] : intermediates;
	}

	/**
	 * Validates the certificate's chain at the date.
	 *
	 * @param messages gets a text for each problem
	 * @param chain gets the certificates of the validated chain, the given one first
	 * @param onlyTrust accept the certificate only if it is a trusted root itself
	 * @param checkCRLs check revocation
	 * @param trustSelfSigned accept a self-signed certificate as its own root
	 * @return 1 if the chain is valid, 0 otherwise
	 */
	public int validate(CardSlot certificate, Date date, Vector messages, Vector chain, boolean onlyTrust,
			boolean checkCRLs, boolean trustSelfSigned) {
		Set<TrustAnchor> anchors = new HashSet<>();
		for (CardSlot root : settings.getTrustedRoots()) {
			if (root.equals(certificate)) {
				chain.add(certificate);
				return 1;
			}
			anchors.add(new TrustAnchor(root.getCertificate(), null));
		}
		X509Certificate x509 = certificate.getCertificate();
		if (trustSelfSigned && x509.getIssuerX500Principal().equals(x509.getSubjectX500Principal()))
			anchors.add(new TrustAnchor(x509, null));
		if (onlyTrust || anchors.isEmpty()) {
			messages.add("Certificate is not trusted: " + certificate);
			return 0;
		}
		try {
			List<X509Certificate> certificates = new ArrayList<>();
			certificates.add(x509);
			for (CardSlot intermediate : intermediates)
				certificates.add(intermediate.getCertificate());
			X509CertSelector target = new X509CertSelector();
			target.setCertificate(x509);
			PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, target);
			parameters.addCertStore(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(certificates)));
			parameters.setDate(null == date ? new Date() : date);
			parameters.setRevocationEnabled(checkCRLs);
			CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
			if (checkCRLs) {
				// the CRLs the certificates name are checked; a status not to be had does not refuse the chain
				PKIXRevocationChecker revocation = (PKIXRevocationChecker) builder.getRevocationChecker();
				revocation.setOptions(EnumSet.of(PKIXRevocationChecker.Option.SOFT_FAIL,
					PKIXRevocationChecker.Option.PREFER_CRLS, PKIXRevocationChecker.Option.NO_FALLBACK));
				parameters.addCertPathChecker(revocation);
			}
			PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(parameters);
			for (java.security.cert.Certificate c : result.getCertPath().getCertificates())
				chain.add(new CardSlot(c.getEncoded()));
			if (!chain.contains(new CardSlot(result.getTrustAnchor().getTrustedCert().getEncoded())))
				chain.add(new CardSlot(result.getTrustAnchor().getTrustedCert().getEncoded()));
			return 1;
		} catch (Exception e) {
			messages.add("Certificate chain of " + certificate + " is not valid: " + e.getMessage());
			return 0;
		}
	}
}
