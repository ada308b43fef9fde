/*
 * Produces CMS licence files signed by throwaway RSA keys, then checks that CmsParser reads and
 * verifies them while the LicenceFile constructor refuses each with a ParseException whose message
 * gives the reason. The reasons covered are a signer that is not authorized, a signature with one
 * bit flipped, SHA-1, and input that is not CMS at all.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

/** A signed licence file is read, its signature checked, and a signer made here is refused. */
class LicenceFileTest {
	private static final byte[] LICENCE = "<licence><user>test</user></licence>".getBytes(StandardCharsets.UTF_8);

	/** The licence as embedded CMS, signed with a fresh self-signed test key. */
	private static byte[] sign(String algorithm) throws Exception {
		// A new 2048-bit key pair and a self-signed certificate, valid from now for 86400000 ms
		// (one day), are made on each call, so no two calls share a signer.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test Licence Signer");
		ContentSigner signer = new JcaContentSignerBuilder(algorithm).build(keys.getPrivate());
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
			name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name,
			keys.getPublic()).build(signer));
		CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
		cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
			.build(new JcaContentSignerBuilder(algorithm).build(keys.getPrivate()), certificate));
		cms.addCertificates(new JcaCertStore(java.util.List.of(certificate)));
		// The true flag encapsulates the licence in the CMS structure, which is where getContent
		// reads it back from.
		return cms.generate(new CMSProcessableByteArray(LICENCE), true).getEncoded();
	}

	private static String refusal(byte[] licenceFile) {
		// Fails the test if no ParseException is thrown, and returns the message so that callers
		// can check the reason.
		return assertThrows(ParseException.class, () -> new LicenceFile(licenceFile)).getMessage();
	}

	private static int indexOf(byte[] data, byte[] part) {
		// Naive search that uses a labelled continue to move to the next start position on the
		// first mismatching byte. It returns -1 if the part is absent, and 0 for an empty part.
		outer: for (int i = 0; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}

	@Test
	void licenceSignedHereIsRefused() throws Exception {
		byte[] licenceFile = sign("SHA256withRSA");
		SignedData signed = CmsParser.parse(licenceFile, null, false);
		assertEquals(new String(LICENCE, StandardCharsets.UTF_8), new String(signed.getContent(), StandardCharsets.UTF_8));
		// The signature is valid on its own terms, so the refusal that follows can only come from
		// the signer not being authorized.
		assertTrue(signed.verify(0, null, null, true, false, null));
		assertEquals("Test Licence Signer", signed.getSignerCertificate(0).getSubject().getCommonName());
		assertTrue(refusal(licenceFile).contains("not signed by an authorized"), refusal(licenceFile));
		assertTrue(refusal(licenceFile).contains("Test Licence Signer"));

		byte[] damaged = licenceFile.clone();
		byte[] signature = signed.getSignatureData(0);
		int at = indexOf(licenceFile, signature);
		// The signature bytes appear verbatim in the encoding, so flipping one bit in their middle
		// damages only the signature and leaves the CMS parseable.
		assertTrue(at > 0);
		damaged[at + signature.length / 2] ^= 1;
		assertTrue(refusal(damaged).contains("damaged"), refusal(damaged));

		assertTrue(refusal(sign("SHA1withRSA")).contains("expired hash algorithm"));
		// Plain XML is not CMS, so either a parse error or an I/O error is accepted.
		Exception notCms = assertThrows(Exception.class, () -> new LicenceFile(LICENCE));
		assertTrue(notCms instanceof ParseException || notCms instanceof java.io.IOException, notCms.toString());
	}
}
