/*
 * Builds a self-signed EC certificate carrying four extensions, reads each one back through
 * Asn1Decoder and Extension.create, and checks both the subclass chosen for its OID and the text
 * its format method produces. The helper extension reproduces the inputs Extension.create needs
 * from a parsed certificate: the decoded extension value and the critical flag. A second test
 * feeds a hand-made DER value to check that policy constraints refuse a tag they do not know.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.PolicyConstraints;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** The extensions of a certificate are read into their classes and described. */
class ExtensionTest {
	/**
	 * Used once as a statement OID and once, with ".1" appended, as the OID inside that
	 * statement's info, so the expected text of the QC statements can be built from this constant.
	 */
	private static final String QC_TYPE = "0.4.0.1862.1.6";

	private static Extension extension(CardSlot certificate, String oid) throws Exception {
		// getExtensionValue returns the extension value still wrapped in its DER OCTET STRING, and
		// the decoder is given those bytes unchanged.
		ASNObject extnValue = Asn1Decoder.decode(certificate.getCertificate().getExtensionValue(oid));
		// Criticality is not part of the extension value, so it is taken from the certificate's
		// set of critical OIDs; here only the policy constraints extension is in that set.
		boolean critical = certificate.getCertificate().getCriticalExtensionOIDs().contains(oid);
		return Extension.create(extnValue, new ObjectIdentifier(oid), critical, true);
	}

	@Test
	void certificateExtensionsAreDescribed() throws Exception {
		Date notBefore = new Date(1700000000000L), notAfter = new Date(1800000000000L);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test");
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, notBefore, notAfter,
			name, keys.getPublic());
		// Both policy constraints fields are set: 0 for requireExplicitPolicy and 2 for
		// inhibitPolicyMapping, so both sentences of the expected description appear.
		builder.addExtension(org.bouncycastle.asn1.x509.Extension.policyConstraints, true,
			new PolicyConstraints(BigInteger.ZERO, BigInteger.TWO));
		// The two dates are implicitly tagged [0] and [1] (explicit flag false), the form that
		// PrivateKeyUsagePeriodExtension has to read.
		builder.addExtension(org.bouncycastle.asn1.x509.Extension.privateKeyUsagePeriod, false, new DERSequence(
			new ASN1Encodable[] { new DERTaggedObject(false, 0, new DERGeneralizedTime(notBefore)),
				new DERTaggedObject(false, 1, new DERGeneralizedTime(notAfter)) }));
		builder.addExtension(org.bouncycastle.asn1.x509.Extension.qCStatements, false, new DERSequence(
			new ASN1Encodable[] { new QCStatement(new ASN1ObjectIdentifier("0.4.0.1862.1.1")),
				new QCStatement(new ASN1ObjectIdentifier(QC_TYPE), new DERSequence(new ASN1ObjectIdentifier(QC_TYPE + ".1"))) }));
		// An OID that no subclass handles, so Extension.create has to fall back to
		// GenericExtension.
		builder.addExtension(new ASN1ObjectIdentifier("1.2.3.4"), false, new DERUTF8String("hello"));
		CardSlot certificate = new CardSlot(builder.build(new JcaContentSignerBuilder("SHA256withECDSA")
			.build(keys.getPrivate())).getEncoded());

		Extension policy = extension(certificate, "2.5.29.36");
		assertEquals(PolicyConstraintsExtension.class, policy.getClass());
		// The first sentence comes from requireExplicitPolicy 0 and the second from
		// inhibitPolicyMapping 2; with the indent "  " the continuation line is indented by six
		// spaces.
		assertEquals("Eine von dieser CA festgelegte Richtlinie muss in allen nachfolgenden Zertifikaten der Kette enthalten sein.\n"
			+ "      Das Ersetzen von Richtlinien durch gleichwertige ist in allen nachfolgenden Zertifikaten der Kette nicht "
			+ "erlaubt (beginnend mit dem 2. folgenden Zertifikat)", policy.format("  ", false));

		Extension period = extension(certificate, "2.5.29.16");
		assertEquals(PrivateKeyUsagePeriodExtension.class, period.getClass());
		// With an empty indent, the entries are indented four spaces inside the braces, and the
		// dates are printed with Date.toString.
		assertEquals("{\n    not before = " + notBefore + "\n    not after = " + notAfter + "\n}", period.format("", false));

		Extension qc = extension(certificate, ObjectIdentifier.QC_STATEMENTS);
		assertEquals(QcStatementsExtension.class, qc.getClass());
		assertEquals("{\n    0.4.0.1862.1.1\n    " + QC_TYPE + " = SEQUENCE {\n          " + QC_TYPE + ".1\n        }\n}",
			qc.format("", false));

		Extension unknown = extension(certificate, "1.2.3.4");
		assertEquals(GenericExtension.class, unknown.getClass());
		// With the flag true, the generic form prints only the indent followed by the UTF8String
		// text.
		assertEquals("  hello", unknown.format("  ", true));
	}

	@Test
	void policyConstraintsRejectUnknownTag() throws Exception {
		// DER SEQUENCE of length 3 that holds a single context tag [3] of length 1; policy
		// constraints use only tags [0] and [1], so create must throw ParseException.
		ASNObject value = Asn1Decoder.decode(new byte[] { 0x30, 0x03, (byte) 0x83, 0x01, 0x00 });
		assertThrows(ParseException.class, () -> Extension.create(value, new ObjectIdentifier("2.5.29.36"), true, false));
	}
}
