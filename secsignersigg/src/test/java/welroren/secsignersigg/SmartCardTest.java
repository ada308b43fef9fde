/*
 * Tests the card access path against SimulatedCardReader. reader() builds a reader that holds a
 * self-signed EC certificate in a CardSlot and two files, keyed 0x2F02 and 0x2F03. The first test
 * drives CardChannelAdapter with a SELECT and chunked READ BINARY commands, then removes the card.
 * The second drives ApduTransceiver over the same kind of reader, then over a lambda transport
 * that reports a bad length. In both tests, an exchange after removeCard fails with an exception
 * rather than returning a status word.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** APDUs reach a (simulated) card through CardChannelAdapter and ApduTransceiver. */
class SmartCardTest {
	/**
	 * The last two bytes name file 2F02, which reader() maps to { 1, 2, 3 }, so a READ_BINARY
	 * after this SELECT answers FILE_AND_OK.
	 */
	private static final byte[] SELECT = { 0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x2F, 0x02 };
	/**
	 * 3F01 is not a key in the simulated reader's file map.
	 */
	private static final byte[] SELECT_UNKNOWN = { 0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x3F, 0x01 };
	private static final byte[] READ_BINARY = { 0x00, (byte) 0xB0, 0x00, 0x00, 0x00 };
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	/**
	 * The file data { 1, 2, 3 } followed by the same status word as OK.
	 */
	private static final byte[] FILE_AND_OK = { 1, 2, 3, (byte) 0x90, 0x00 };
	/**
	 * 745 bytes is not a multiple of 256, so reads at offsets 0, 256 and 512 return 256, 256 and
	 * 233 bytes.
	 */
	private static final byte[] CERTIFICATE_FILE = new byte[745];
	static {
		// The fixed seed gives the same file content on every run.
		new Random(7).nextBytes(CERTIFICATE_FILE);
	}

	/**
	 * Each call makes a new P-256 key and a certificate signed by that key, with not-before and
	 * not-after both set to the current time.
	 */
	private static SimulatedCardReader reader() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Card holder");
		byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(), name, keys.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())).getEncoded();
		return new SimulatedCardReader(new CardSlot(der), Map.of(0x2F02, new byte[] { 1, 2, 3 },
			0x2F03, CERTIFICATE_FILE));
	}

	@Test
	void channelExchangesApdusUntilCardIsRemoved() throws Exception {
		SimulatedCardReader reader = reader();
		CardChannel channel = new CardChannelAdapter(reader);
		assertEquals("Card holder", channel.getSlots()[0].getSubject().getCommonName());
		assertTrue(channel.isCardPresent());
		// The certificate file is read in pieces of 256 bytes at the offsets in P1-P2.
		assertArrayEquals(OK, channel.exchange(new byte[] { 0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x2F, 0x03 }, false));
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		// offset >> 8 puts 0, 1 and 2 into P1 with P2 zero. Le 0x00 asks for up to 256 bytes, so
		// the third pass gets the remaining 233.
		for (int offset = 0; offset < 768; offset += 256) {
			byte[] response = channel.exchange(new byte[] { 0x00, (byte) 0xB0, (byte) (offset >> 8), 0x00, 0x00 }, true);
			// Each response ends in a two-byte status word; only the bytes before it are file
			// data.
			assertArrayEquals(OK, Arrays.copyOfRange(response, response.length - 2, response.length));
			read.write(response, 0, response.length - 2);
		}
		assertArrayEquals(CERTIFICATE_FILE, read.toByteArray());
		// P1 = 3 means offset 768, past the end of the 745-byte file, and the card answers with
		// the bare status word 6B00.
		assertArrayEquals(new byte[] { 0x6B, 0x00 }, channel.exchange(new byte[] { 0x00, (byte) 0xB0, 0x03, 0x00, 0x00 }, true));
		assertArrayEquals(new byte[] { 0x6A, (byte) 0x82 }, channel.exchange(SELECT_UNKNOWN, false));

		// The card is removed on the reader, and the adapter sees this on its next isCardPresent
		// or exchange.
		reader.removeCard();
		assertFalse(channel.isCardPresent());
		CardException e = assertThrows(CardException.class, () -> channel.exchange(SELECT, false));
		assertTrue(e.getMessage().contains("No card in the reader"), e.getMessage());
	}

	@Test
	void transceiverTrimsResponsesAndRejectsBadLengths() throws Exception {
		SimulatedCardReader reader = reader();
		ApduSender sender = new ApduTransceiver();
		sender.setTransport(reader);
		// transmit returns the response data and the status word together, untrimmed.
		assertArrayEquals(OK, sender.transmit(SELECT, (byte) 0));
		assertArrayEquals(FILE_AND_OK, sender.transmit(READ_BINARY, (byte) 0));

		reader.removeCard();
		ApduException error = assertThrows(ApduException.class, () -> sender.transmit(SELECT, (byte) 0));
		// Without a card, the error carries code -10 and the name ERR_TRANS in its message.
		assertEquals(-10, error.getCode());
		assertTrue(error.getMessage().contains("ERR_TRANS"), error.getMessage());

		// The return value, taken as the response length, is one more than lenr, the room it was
		// offered, and transmit rejects it.
		sender.setTransport((dad, sad, lenc, command, lenr, response) -> lenr + 1);
		assertThrows(ApduException.class, () -> sender.transmit(SELECT, (byte) 0));
	}
}
