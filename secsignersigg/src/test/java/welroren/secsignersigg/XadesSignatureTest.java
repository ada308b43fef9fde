/*
 * Tests XadesSignature end to end. signJ9 runs once and builds signedXml: an enveloped XAdES
 * signature with an RSA certificate, a certified role and a signature time stamp. Later tests
 * parse that XML, verify it, tamper with it or rewrite parts of it. signHere makes plain enveloped
 * signatures with RSA, RSA-PSS or ECDSA keys and optional XPath filters. jdkVerify and the JDK XML
 * signature API check interoperability both ways. The static key, certificate, role and signedXml
 * fields are written only by signJ9, and the tests rely on @BeforeAll running it first.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import welroren.xml.dsig.XPathTransformFilter;

/** Creates an enveloped XAdES signature, parses and verifies signatures (also the JDK's). */
class XadesSignatureTest {
	private static final String DOC = "<doc xmlns=\"urn:test\"><a>one</a><b><c>two</c></b></doc>";
	/**
	 * This matches a Signature element in any namespace and under any prefix.
	 */
	private static final String SIGNATURE_PATH = "//*[local-name()='Signature']";
	/**
	 * 1700000000000 ms is 2023-11-14T22:13:20Z, so each signing time written here is that instant.
	 */
	private static final Date SIGNING_TIME = new Date(1700000000000L);
	/**
	 * rsaKey serves the main signature, the PSS and JDK tests, and the TSA; jdkVerify always
	 * validates with this key's certificate.
	 */
	private static KeyPair rsaKey;
	private static CardSlot rsaCertificate;
	private static byte[] role;
	private static byte[] signedXml;

	/**
	 * The steps run in order. The signature element is appended to the root before addReference,
	 * because the enveloped "" reference digests the document that contains it. The signature
	 * value must be set before the time stamp, which covers the value. signedXml is serialized
	 * last, so it includes the time stamp.
	 */
	@BeforeAll
	static void signJ9() throws Exception {
		rsaKey = keyPair("RSA", null);
		rsaCertificate = certificate("CN=Signer", rsaKey, "SHA256withRSA", BigInteger.valueOf(7), false);
		// The attribute certificate names the signer's certificate as holder and carries the value
		// "clerk" under OID 2.5.4.72. It is valid for 86400000 ms, one day from the signing time,
		// and is signed with the same RSA key.
		role = new X509v2AttributeCertificateBuilder(
			new AttributeCertificateHolder(new X509CertificateHolder(rsaCertificate.getEncoded())),
			new AttributeCertificateIssuer(new X500Name("CN=Role Authority")), BigInteger.TEN, SIGNING_TIME,
			new Date(SIGNING_TIME.getTime() + 86400000L))
			.addAttribute(new ASN1ObjectIdentifier("2.5.4.72"), new DERUTF8String("clerk"))
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(rsaKey.getPrivate())).getEncoded();

		XmlElement root = XmlParser.parse(DOC.getBytes(StandardCharsets.UTF_8));
		XadesSignature signature = new XadesSignature("ds", "sig-1", "ref-doc", new Sha256(), false, "rsa",
			SIGNING_TIME, true, true);
		root.appendChild(signature.getSignatureElement());
		signature.addReference("", "ref-doc", "", new Sha256(), SignedReference.TransformType.ENVELOPED_SIG, null);
		signature.addSigningCertificate(rsaCertificate, false);
		signature.addCertifiedRoles(new byte[][] {role}, false);
		// The SignedInfo hash is already computed here, so NONEwithRSA is given the SHA-256
		// DigestInfo built by hand to get a PKCS#1 v1.5 signature.
		byte[] hash = signature.canonicalizeSignedInfo(true);
		Signature rsa = Signature.getInstance("NONEwithRSA");
		rsa.initSign(rsaKey.getPrivate());
		rsa.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded());
		signature.setSignatureValue(rsa.sign(), rsaCertificate, null);

		// The time stamp is over the canonical SignatureValue, read through a parse of the new signature.
		byte[] canonicalValue = new XadesSignature(signature.getSignatureElement(), null, new CertStatusStore())
			.getCanonicalSignatureValue();
		// The token from timeStamp is decoded into an Asn1Object so that it can be wrapped as a
		// TimeStamp and added to the signature.
		signature.addSignatureTimeStamp(new TimeStamp((Asn1Object) Asn1Decoder.decode(timeStamp(canonicalValue))));
		signedXml = root.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void parsedSignatureVerifiesAndReadsBack() throws Exception {
		XmlElement root = XmlParser.parse(signedXml);
		XadesSignature signature = parse(root);
		Vector<VerificationResult> results = new Vector<VerificationResult>();
		// The results must contain codes 51, 52 and 53 among others.
		assertTrue(signature.verify(0, null, new Date(), true, results));
		assertTrue(codes(results).containsAll(java.util.List.of(51, 52, 53)), codes(results).toString());

		assertEquals(SIGNING_TIME, signature.getSigningTime());
		assertEquals(rsaCertificate, signature.getSigningCertificate());
		// The signing certificate is self-signed, so it is also the only CA certificate read back.
		assertArrayEquals(new CardSlot[] {rsaCertificate}, signature.getCaCertificates());
		assertArrayEquals(role, Collections.list(signature.getCertifiedRoles(rsaCertificate)).get(0).getEncoded());
		assertEquals(1, signature.getSignatureTimeStamps().length);
		TimeStampToken token = new TimeStampToken(new org.bouncycastle.cms.CMSSignedData(
			signature.getSignatureTimeStamps()[0].getEncoded()));
		// This ties the test TSA to the parser: the token's message imprint must equal the SHA-256
		// of the canonical SignatureValue that the parser computes again.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signature.getCanonicalSignatureValue()),
			token.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	void changedSignedTextFailsWith6018() throws Exception {
		// Element a is covered by the enveloped whole-document reference, so changing its text
		// must break verification.
		XmlElement root = XmlParser.parse(new String(signedXml, StandardCharsets.UTF_8).replace(">one<", ">One<")
			.getBytes(StandardCharsets.UTF_8));
		Vector<VerificationResult> results = new Vector<VerificationResult>();
		assertFalse(parse(root).verify(0, null, new Date(), false, results));
		// Tampering yields at least codes 6018 and 6019.
		assertTrue(codes(results).containsAll(java.util.List.of(6018, 6019)), codes(results).toString());
	}

	@Test
	void ecdsaAndRsaPssSignaturesVerify() throws Exception {
		KeyPair ecKey = keyPair("EC", "secp256r1");
		CardSlot ecCertificate = certificate("CN=EC", ecKey, "SHA256withECDSA", BigInteger.ONE, false);
		byte[] ecSigned = signHere(ecCertificate, ecKey.getPrivate(), "ecdsa", false, null);
		assertTrue(verify(ecSigned));
		// An EC key expires as ECDSA's scheme says, not as RSA's for 256 bits.
		assertEquals(new EcdsaSignatureScheme(null).getExpirationInfo(256, 256),
			parse(XmlParser.parse(ecSigned)).getExpirationDates(0).getEnd());
		// P-521: r and s take 66 bytes each.
		KeyPair p521Key = keyPair("EC", "secp521r1");
		// The P-521 order has 521 bits, so signHere uses (521 + 7) / 8 = 66 bytes for each of r
		// and s, 132 in all.
		assertTrue(verify(signHere(certificate("CN=P521", p521Key, "SHA256withECDSA", BigInteger.TEN, false),
			p521Key.getPrivate(), "ecdsa", false, null)));
		// This reuses the RSA key under a new certificate with serial 2; the PSS flag is what
		// changes the signature scheme.
		CardSlot pssCertificate = certificate("CN=PSS", rsaKey, "SHA256withRSA", BigInteger.TWO, false);
		assertTrue(verify(signHere(pssCertificate, rsaKey.getPrivate(), "rsa", true, null)));
	}

	@Test
	void signingTimeKeepsTheZoneMinutes() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is JVM-wide state, so the finally block restores it for the other
		// tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			XadesSignature signature = new XadesSignature("ds", "sig-2", "ref-doc", new Sha256(), false, "rsa",
				SIGNING_TIME, true, true);
			// In Kolkata, UTC+5:30, 22:13:20Z becomes 03:43:20 on the next day; this checks that
			// the +05:30 offset keeps its minutes.
			assertTrue(signature.getSignatureElement().toString().contains(">2023-11-15T03:43:20+05:30<"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void propertiesRolesAndSubjectNameAreFoundWhereTheyMayBe() throws Exception {
		// QualifyingProperties in the second of two Objects.
		String xml = new String(signedXml, StandardCharsets.UTF_8).replaceFirst("<ds:Object", "<ds:Object/><ds:Object");
		assertEquals(SIGNING_TIME, parse(XmlParser.parse(xml.getBytes(StandardCharsets.UTF_8))).getSigningTime());

		// addCertifiedRoles skips null entries but still writes CertifiedRolesV2; ClaimedRoles without roles.
		XadesSignature generated = new XadesSignature("ds", null, "", new Sha256(), false, "rsa", SIGNING_TIME,
			true, true);
		generated.addCertifiedRoles(new byte[][] {null}, false);
		generated.setSignatureValue(new byte[1], rsaCertificate, null);
		XadesSignature parsed = new XadesSignature(generated.getSignatureElement(), null, new CertStatusStore());
		// The parsed signature has no role for a null certificate, after the null entry was
		// skipped on output.
		assertFalse(parsed.getCertifiedRoles(null).hasMoreElements());
		xml = generated.getSignatureElement().toString().replace("<xades:CertifiedRolesV2", "<xades:ClaimedRoles/><xades:CertifiedRolesV2");
		// An empty ClaimedRoles element reads back as the empty string, not null.
		assertEquals("", parse(XmlParser.parse(xml.getBytes(StandardCharsets.UTF_8))).getClaimedRoles());
		// Non-V2 CertifiedRoles hold the Base64 text directly in CertifiedRole.
		generated = new XadesSignature("ds", null, "", new Sha256(), false, "rsa", SIGNING_TIME, true, true);
		generated.addCertifiedRoles(new byte[][] {role}, true);
		generated.setSignatureValue(new byte[1], rsaCertificate, null);
		assertArrayEquals(role, Collections.list(new XadesSignature(generated.getSignatureElement(), null,
			new CertStatusStore()).getCertifiedRoles(rsaCertificate)).get(0).getEncoded());

		// Of two certificates, the one whose CN (with two commas) is the X509SubjectName's.
		CardSlot commaCertificate = certificate("CN=a\\, b\\, c", rsaKey, "SHA256withRSA", BigInteger.valueOf(5), false);
		// signHere writes one X509Certificate. The replace adds rsaCertificate after it together
		// with the subject name, so the parser has to choose between two certificates.
		xml = new String(signHere(commaCertificate, rsaKey.getPrivate(), "rsa", false, null), StandardCharsets.UTF_8)
			.replace("</dsig:X509Certificate>", "</dsig:X509Certificate><dsig:X509Certificate>" + Base64.encode(
				rsaCertificate.getEncoded()) + "</dsig:X509Certificate><dsig:X509SubjectName>CN=a, b, c</dsig:X509SubjectName>");
		assertEquals(commaCertificate, parse(XmlParser.parse(xml.getBytes(StandardCharsets.UTF_8))).getSigningCertificate());
	}

	@Test
	void jdkXmlDSigVerifiesHereAndSignaturesHereVerifyWithJdk() throws Exception {
		Document document = dom(DOC.getBytes(StandardCharsets.UTF_8));
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		// The JDK builds an exclusive-C14N, RSA-SHA256 signature with an enveloped transform over
		// the whole document and an X509Data holding rsaCertificate.
		XMLSignature jdkSignature = factory.newXMLSignature(factory.newSignedInfo(
			factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
			factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
			Collections.singletonList(factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null))),
			KeyInfoFactory.getInstance().newKeyInfo(Collections.singletonList(KeyInfoFactory.getInstance()
				.newX509Data(Collections.singletonList(rsaCertificate.getCertificate())))));
		jdkSignature.sign(new DOMSignContext(rsaKey.getPrivate(), document.getDocumentElement()));
		assertTrue(verify(serialize(document)));

		assertTrue(jdkVerify(signedXml));
		// SUBTRACT removes element a from the digested node set.
		XPathTransformFilter[] filter = {new XPathTransformFilter(XPathTransformFilter.FilterType.SUBTRACT, "//*[local-name()='a']")};
		byte[] filtered = signHere(rsaCertificate, rsaKey.getPrivate(), "rsa", false, filter);
		assertTrue(jdkVerify(filtered));
		// The filter leaves a out: changing it keeps the signature valid here.
		assertTrue(verify(new String(filtered, StandardCharsets.UTF_8).replace(">one<", ">One<").getBytes(StandardCharsets.UTF_8)));
		// A filter result of two subtrees, a and c, is digested whole: a change in c fails.
		filter[0] = new XPathTransformFilter(XPathTransformFilter.FilterType.INTERSECT, "//*[local-name()='a' or local-name()='c']");
		filtered = signHere(rsaCertificate, rsaKey.getPrivate(), "rsa", false, filter);
		assertTrue(jdkVerify(filtered));
		Vector<VerificationResult> results = new Vector<VerificationResult>();
		assertFalse(parse(XmlParser.parse(new String(filtered, StandardCharsets.UTF_8).replace(">two<", ">Two<")
			.getBytes(StandardCharsets.UTF_8))).verify(0, null, new Date(), false, results));
		assertTrue(codes(results).contains(6018), codes(results).toString());
	}

	@Test
	void envelopedTransformNodesFollowTheFilters() throws Exception {
		XmlElement root = XmlParser.parse(DOC.getBytes(StandardCharsets.UTF_8));
		XmlElement b = root.findChild(null, "b");
		XPathTransformFilter[] filter = {new XPathTransformFilter(XPathTransformFilter.FilterType.INTERSECT, "//*[local-name()='b']")};
		XmlNodeSet nodes = XadesSignature.getEnvelopedTransformNodes(root, "/*/*[2]", filter, "sha256", "rsa");
		assertSame(b, nodes.getNode(0));
		assertNotNull(b.findChild(null, "Signature"));

		filter[0] = new XPathTransformFilter(XPathTransformFilter.FilterType.SUBTRACT, "//*[local-name()='b']");
		// The root is parsed again because the previous call left a Signature inside b.
		root = XmlParser.parse(DOC.getBytes(StandardCharsets.UTF_8));
		// With a null path and b subtracted, the node set starts at the root.
		assertSame(root, XadesSignature.getEnvelopedTransformNodes(root, null, filter, "sha256", "rsa").getNode(0));
	}

	/** Signs DOC here with an enveloped reference (no XAdES) and returns the document's XML. */
	private static byte[] signHere(CardSlot certificate, PrivateKey key, String keyType, boolean pss,
		XPathTransformFilter[] filter) throws Exception {

		XmlElement root = XmlParser.parse(DOC.getBytes(StandardCharsets.UTF_8));
		XadesSignature signature = new XadesSignature(null, null, "", new Sha256(), pss, keyType, SIGNING_TIME,
			false, true);
		root.appendChild(signature.getSignatureElement());
		signature.addReference("", "", "", new Sha256(), SignedReference.TransformType.ENVELOPED_SIG, filter);
		byte[] hash = signature.canonicalizeSignedInfo(true);
		byte[] value;
		if (keyType.equals("ecdsa")) {
			Signature ecdsa = Signature.getInstance("NONEwithECDSA");
			ecdsa.initSign(key);
			ecdsa.update(hash);
			ASN1Sequence rs = ASN1Sequence.getInstance(ecdsa.sign());
			// The width of one value is the curve order's length in bytes, rounded up, for example
			// (256 + 7) / 8 = 32 for P-256.
			int half = (((ECPrivateKey) key).getParams().getOrder().bitLength() + 7) / 8;
			value = new byte[2 * half];
			// JCA returns the DER SEQUENCE of r and s. XML signature ECDSA wants r and s
			// concatenated, each left-padded to half bytes, so the DER form is rewritten.
			for (int i = 0; i < 2; i++) {
				byte[] part = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(half,
					ASN1Integer.getInstance(rs.getObjectAt(i)).getValue());
				System.arraycopy(part, 0, value, half * i, half);
			}
		} else {
			Signature rsa = Signature.getInstance(pss ? "NONEwithRSASSA-PSS" : "NONEwithRSA", HashAlgorithm.PROVIDER);
			if (pss)
				rsa.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
			rsa.initSign(key);
			// PSS pads the raw hash, while PKCS#1 v1.5 needs the DigestInfo around it.
			rsa.update(pss ? hash
				: new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded());
			value = rsa.sign();
		}
		signature.setSignatureValue(value, certificate, null);
		return root.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static XadesSignature parse(XmlElement root) throws Exception {
		// Each call parses with a new XmlCache over the root and a new CertStatusStore, so no
		// state is carried between parses.
		return new XadesSignature(root, SIGNATURE_PATH, new XmlCache(root), new CertStatusStore());
	}

	private static boolean verify(byte[] xml) throws Exception {
		// Results are not collected here, only the verdict.
		return parse(XmlParser.parse(xml)).verify(0, null, new Date(), false, null);
	}

	private static boolean jdkVerify(byte[] xml) throws Exception {
		Document document = dom(xml);
		// Only the first ds:Signature in the document is validated.
		Element signature = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		DOMValidateContext context = new DOMValidateContext(rsaCertificate.getCertificate().getPublicKey(), signature);
		NodeList signedProperties = document.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
		// The JDK resolves "#Id" references only to attributes registered as IDs. Without this,
		// the reference to the XAdES SignedProperties could not be dereferenced.
		for (int i = 0; i < signedProperties.getLength(); i++)
			context.setIdAttributeNS((Element) signedProperties.item(i), null, "Id");
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	/**
	 * This gives a plain list of codes, which the assertions use for containsAll and in their
	 * failure messages.
	 */
	private static java.util.List<Integer> codes(Vector<VerificationResult> results) {
		return results.stream().map(VerificationResult::getCode).collect(Collectors.toList());
	}

	private static Document dom(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS and for XML signature
		// processing.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static byte[] serialize(Document document) throws Exception {
		StringWriter out = new StringWriter();
		// The identity transformer writes the DOM that the JDK just signed back out as text.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static KeyPair keyPair(String algorithm, String curve) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
		// With no curve the key is RSA 2048; otherwise the curve is named, for example
		// "secp256r1".
		if (null == curve)
			generator.initialize(2048);
		else
			generator.initialize(new ECGenParameterSpec(curve));
		return generator.generateKeyPair();
	}

	private static CardSlot certificate(String name, KeyPair key, String algorithm, BigInteger serial, boolean tsa)
		throws Exception {

		// Self-signed certificate, valid from one day before SIGNING_TIME to 365 days after it, so
		// the signing time falls inside the validity period.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(name), serial,
			new Date(SIGNING_TIME.getTime() - 86400000L), new Date(SIGNING_TIME.getTime() + 86400000L * 365),
			new X500Name(name), key.getPublic());
		if (tsa)
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		ContentSigner signer = new JcaContentSignerBuilder(algorithm).build(key.getPrivate());
		return new CardSlot(new JcaX509CertificateConverter().getCertificate(builder.build(signer)).getEncoded());
	}

	/** An RFC 3161 token over the SHA-256 of the data, from a TSA made here. */
	private static byte[] timeStamp(byte[] data) throws Exception {
		// The TSA reuses rsaKey, so its certificate differs from the signer's only in name, serial
		// and this extension.
		CardSlot tsaCertificate = certificate("CN=TSA", rsaKey, "SHA256withRSA", BigInteger.valueOf(3), true);
		TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
			.build("SHA256withRSA", rsaKey.getPrivate(), tsaCertificate.getCertificate()),
			new JcaDigestCalculatorProviderBuilder().build().get(
				new AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
			new ASN1ObjectIdentifier("1.2.3.4"));
		// Serial number one and SIGNING_TIME as the generation time.
		return generator.generate(new TimeStampRequestGenerator().generate(NISTObjectIdentifiers.id_sha256,
			MessageDigest.getInstance("SHA-256").digest(data)), BigInteger.ONE, SIGNING_TIME).getEncoded();
	}
}
