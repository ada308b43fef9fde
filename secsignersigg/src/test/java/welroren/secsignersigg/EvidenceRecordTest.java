/*
 * Builds test material with Bouncy Castle: a root and a TSA certificate, CMS signatures, RFC 3161
 * time stamps and hand-assembled evidence record structures. These are fed to EvidenceRecord.
 * Shared fixtures are made once in setUp, and the helpers compute the same reduced hash tree root
 * that verification must reproduce. The tests check a verified path with byte-exact re-encoding,
 * hashing of a CMS signature, refusal of uncovered hashes and of version 2, and how a record whose
 * stamps use a weak key is covered by a second record.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An evidence record over three document hashes (reduced hash tree [[h0, h1], [h2]], time
 * stamp of a test TSA whose root the context trusts) is read, verified and encoded again.
 */
class EvidenceRecordTest {
	/**
	 * These fields are filled once by setUp and only read by the tests.
	 */
	private static byte[] cms;
	private static byte[][] hashes;
	private static byte[] rootHash;
	private static byte[] token;
	private static Date genTime;
	private static ValidationContext context;
	private static KeyPair rootKey;

	@BeforeAll
	static void setUp() throws Exception {
		// One generator makes both EC key pairs on a 256-bit curve, and the root key also signs
		// every certificate that certificate() makes.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		rootKey = generator.generateKeyPair();
		KeyPair tsaKey = generator.generateKeyPair();
		// 86400000 ms is one day, so the certificates are already valid when the stamp is made
		// now.
		long yesterday = System.currentTimeMillis() - 86400000L;
		X509Certificate root = certificate(1, "CN=Test Root", rootKey, yesterday);
		X509Certificate tsa = certificate(2, "CN=Test TSA", tsaKey, yesterday);
		context = new ValidationContext(new ValidationSettings(new CardSlot[] {new CardSlot(root.getEncoded())}));

		CMSSignedDataGenerator cmsGenerator = new CMSSignedDataGenerator();
		cmsGenerator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
			.build("SHA256withECDSA", rootKey.getPrivate(), root));
		cmsGenerator.addCertificate(new JcaX509CertificateHolder(root));
		// Passing true puts the content inside the signature, and hashes[1] is taken over these
		// DER bytes.
		cms = cmsGenerator.generate(new CMSProcessableByteArray("second".getBytes(StandardCharsets.UTF_8)), true)
			.getEncoded("DER");
		hashes = new byte[][] {sha256("first".getBytes(StandardCharsets.UTF_8)), sha256(cms),
			sha256("third".getBytes(StandardCharsets.UTF_8))};
		rootHash = root(hashes);

		// The stamp has serial 1, is taken now and covers the tree root.
		TimeStampToken stamp = stamp(tsaKey, tsa, "SHA256withECDSA", rootHash, 1, new Date());
		token = stamp.getEncoded("DER");
		genTime = stamp.getTimeStampInfo().getGenTime();
	}

	/** Valid for a year from notBefore, issued by the root. */
	private static X509Certificate certificate(int serial, String subject, KeyPair key, long notBefore)
		throws Exception {
		// Every certificate names the root as issuer and is signed with rootKey, whatever key it
		// certifies. The validity runs 366 days from notBefore.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test Root"),
			BigInteger.valueOf(serial), new Date(notBefore), new Date(notBefore + 86400000L * 366),
			new X500Name(subject), key.getPublic());
		// Serial 1 marks the root, which alone gets the CA basic constraint. The others get only
		// the time-stamping key purpose that a TSA certificate must carry.
		if (1 == serial)
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		else
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		return new JcaX509CertificateConverter()
			.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(rootKey.getPrivate())));
	}

	private static TimeStampToken stamp(KeyPair key, X509Certificate tsa, String algorithm, byte[] hash, int serial,
		Date at) throws Exception {
		TimeStampTokenGenerator tsaGenerator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
			.build(algorithm, key.getPrivate(), tsa), new JcaDigestCalculatorProviderBuilder().build()
			.get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
			new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.3.4"));
		tsaGenerator.addCertificates(new JcaCertStore(List.of(tsa)));
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		// With certReq set, the token carries the TSA certificate added above.
		request.setCertReq(true);
		return tsaGenerator.generate(request.generate(TSPAlgorithms.SHA256, hash), BigInteger.valueOf(serial), at);
	}

	private static byte[] sha256(byte[] data) {
		HashAlgorithm sha256 = new Sha256();
		sha256.update(data);
		return sha256.digest();
	}

	/** The hashes in binary ascending order, concatenated. */
	private static byte[] sorted(byte[]... hashes) {
		// The array is cloned so the caller's array keeps its order.
		hashes = hashes.clone();
		// An unsigned comparison gives binary order: 0x80 sorts after 0x7F, although as a signed
		// Java byte it is -128.
		Arrays.sort(hashes, Arrays::compareUnsigned);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] hash : hashes)
			out.writeBytes(hash);
		return out.toByteArray();
	}

	/** The root of the tree [[l0, ..., ln-1], [ln]]. */
	private static byte[] root(byte[][] leaves) {
		// For three leaves n is 2. The sorted concatenation of h0 and h1 is hashed; that hash and
		// h2 are then sorted, joined and hashed again to give the root.
		int n = leaves.length - 1;
		return sha256(sorted(sha256(sorted(Arrays.copyOf(leaves, n))), leaves[n]));
	}

	/** A record over the tree [[l0, ..., ln-1], [ln]] with a chain of archive time stamps, each with that tree. */
	private static byte[] record(int version, byte[][] leaves, byte[]... tokens) throws IOException {
		// All leaves but the last form the first list, and the last leaf alone forms the second.
		ASN1Encodable[] first = new ASN1Encodable[leaves.length - 1];
		for (int i = 0; i < first.length; i++)
			first[i] = new DEROctetString(leaves[i]);
		ASN1Encodable tree = new DERSequence(new ASN1Encodable[] {new DERSequence(first),
			new DERSequence(new DEROctetString(leaves[first.length]))});
		ASN1Encodable[] chain = new ASN1Encodable[tokens.length];
		for (int i = 0; i < tokens.length; i++)
			chain[i] = new DERSequence(new ASN1Encodable[] {new DERTaggedObject(false, 2, tree),
				ASN1Primitive.fromByteArray(tokens[i])});
		// The record is the version, a sequence holding the single SHA-256 algorithm, then a
		// sequence with one chain that holds every given stamp.
		return new DERSequence(new ASN1Encodable[] {new ASN1Integer(version),
			new DERSequence(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
			new DERSequence(new DERSequence(chain))}).getEncoded("DER");
	}

	private static byte[] record(int version) throws IOException {
		return record(version, hashes, token);
	}

	@Test
	void verifiesAHashAndEncodesAgain() throws Exception {
		byte[] encoded = record(1);
		EvidenceRecord record = new EvidenceRecord(new ByteArrayInputStream(encoded));
		Vector messages = new Vector();
		// Only the first document's hash is given, without a signature.
		EvidenceRecordResult result = record.verify(null, -1, hashes[0], null, null, null, context, 0, messages);
		assertTrue(result.isValid(), result + " " + messages);
		assertEquals(genTime, result.getTimeOfEvidence());
		Object[] path = result.getPath().getPath();
		// The path has three levels: the root, the hash of the first list, and the leaf itself.
		assertEquals(3, path.length);
		assertArrayEquals(rootHash, ((HashTreeRoot) path[0]).getHash());
		assertArrayEquals(hashes[0], ((HashTreeRoot) path[2]).getHash());
		// The path lines come first, indented by level.
		assertEquals("&nbsp;".repeat(6) + "Document " + Hex.encode(hashes[0]),
			((VerificationResult) messages.get(2)).getText());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		record.getEncoded(out);
		// The parsed record must write back exactly the DER it was read from.
		assertArrayEquals(encoded, out.toByteArray());
	}

	@Test
	void hashesACmsSignatureGivenAsSignature() throws Exception {
		EvidenceRecord record = new EvidenceRecord(new ByteArrayInputStream(record(1)));
		Vector messages = new Vector();
		// The signature is given instead of a hash; its hash is hashes[1], which lies in the first
		// list.
		EvidenceRecordResult result = record.verify(cms, 0, null, null, null, null, context, 0, messages);
		assertTrue(result.isValid(), result + " " + messages);
		// Not a container: the whole signature is hashed with the tree's algorithm.
		assertArrayEquals(sha256(cms), ((HashTreeRoot) result.getPath().getLastPathComponent()).getHash());
	}

	@Test
	void refusesHashesNotInTheTreeAndOtherVersions() throws Exception {
		EvidenceRecord record = new EvidenceRecord(new ByteArrayInputStream(record(1)));
		// The hash of "fourth" appears nowhere in the tree.
		byte[] other = sha256("fourth".getBytes(StandardCharsets.UTF_8));
		// A hash in a later list of the reduced hash tree is not a covered data object (RFC 4998 5.3).
		for (byte[] hash : new byte[][] {other, hashes[2]})
			assertThrows(ParseException.class,
				() -> record.verify(null, -1, hash, null, null, null, context, 0, new Vector()));
		// With two records and an uncovered hash, the combined check fails with an IOException
		// rather than a ParseException.
		assertThrows(IOException.class, () -> EvidenceRecord.verifyEvidenceRecords(
			new EvidenceRecord[] {record, record}, null, -1, other, null, null, null, context, 0, new Vector()));
		// Version 2 already fails in the constructor.
		assertThrows(ParseException.class, () -> new EvidenceRecord(new ByteArrayInputStream(record(2))));
	}

	/**
	 * Record a, over a signature of an RSA-1024 key (expired 2015), no longer verifies now. Its first
	 * three stamps are of an expired TSA key, the fourth of one still suitable; record b holds the
	 * hashes of those three in its first list and so covers them.
	 */
	@Test
	void checksTheKeyAlgorithmThroughOtherRecords() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// The later TSA reuses the root's key, so its key is EC.
		KeyPair rsaKey = generator.generateKeyPair(), ecKey = rootKey;
		// GregorianCalendar months start at 0, so the stamp time falls five months after the
		// certificates' notBefore, inside their 366 days.
		long from = new GregorianCalendar(2014, 0, 1).getTimeInMillis();
		Date at = new GregorianCalendar(2014, 5, 1).getTime();
		X509Certificate rsa = certificate(3, "CN=Old TSA", rsaKey, from);
		X509Certificate ec = certificate(4, "CN=Later TSA", ecKey, from);
		CMSSignedDataGenerator cmsGenerator = new CMSSignedDataGenerator();
		cmsGenerator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
			.build("SHA256withRSA", rsaKey.getPrivate(), rsa));
		cmsGenerator.addCertificate(new JcaX509CertificateHolder(rsa));
		byte[] signature = cmsGenerator.generate(new CMSProcessableByteArray(new byte[1]), true).getEncoded("DER");

		// The first list of b's tree gets the hashes of a's first three tokens, filled in below
		// once they exist; its second list is hashes[0].
		byte[][] leaves = {sha256(signature), hashes[0], hashes[2]}, stamped = {null, null, null, hashes[0]};
		byte[][] tokens = new byte[4][];
		// Tokens 0 to 2 come from the RSA TSA and token 3 from the EC one. All four stamp the same
		// root at the same time, with serials 10 to 13.
		for (int i = 0; i < 4; i++)
			tokens[i] = stamp(i < 3 ? rsaKey : ecKey, i < 3 ? rsa : ec, i < 3 ? "SHA256withRSA" : "SHA256withECDSA",
				root(leaves), 10 + i, at).getEncoded("DER");
		for (int i = 0; i < 3; i++)
			stamped[i] = sha256(tokens[i]);
		// Record a holds all four tokens in its one chain.
		EvidenceRecord a = new EvidenceRecord(new ByteArrayInputStream(record(1, leaves, tokens)));
		EvidenceRecord b = new EvidenceRecord(new ByteArrayInputStream(record(1, stamped,
			stamp(ecKey, ec, "SHA256withECDSA", root(stamped), 20, at).getEncoded("DER"))));

		EvidenceRecordResult[] results = EvidenceRecord.verifyEvidenceRecords(new EvidenceRecord[] {a, b}, signature,
			0, null, null, null, null, context, 0, new Vector());
		// One result per record: b's is that of the last stamp it covers.
		assertEquals(2, results.length);
		assertTrue(results[1].toString().endsWith(Messages.format(61010018, "2")), results[1].toString());
		// The last path component of b's result is stamped[2], the hash of a's third token.
		assertArrayEquals(stamped[2], ((HashTreeRoot) results[1].getPath().getLastPathComponent()).getHash());

		// Record c, stamped only by the suitable key, needs nothing covered: a's uncovered stamps don't undo that.
		EvidenceRecord c = new EvidenceRecord(new ByteArrayInputStream(record(1, leaves, tokens[3])));
		assertNotNull(EvidenceRecord.verifyEvidenceRecords(new EvidenceRecord[] {c, a}, signature, 0, null, null, null,
			null, context, 0, new Vector()));

		// Only the signature's hash given: there is no key to check, the results are handed back.
		results = EvidenceRecord.verifyEvidenceRecords(new EvidenceRecord[] {a}, null, -1, leaves[0], null, null, null,
			context, 0, new Vector());
		assertEquals(1, results.length);
		// Record a alone does not verify, and its result is returned rather than an exception
		// being thrown.
		assertFalse(results[0].isValid());
	}
}
