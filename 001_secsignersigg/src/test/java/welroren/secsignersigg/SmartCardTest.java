package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** J7: APDUs reach a (simulated) card through CardChannelAdapter and ApduTransceiver. */
class SmartCardTest {
	private static final byte[] SELECT = { 0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x2F, 0x02 };
	private static final byte[] SELECT_UNKNOWN = { 0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x3F, 0x01 };
	private static final byte[] READ_BINARY = { 0x00, (byte) 0xB0, 0x00, 0x00, 0x00 };
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	private static final byte[] FILE_AND_OK = { 1, 2, 3, (byte) 0x90, 0x00 };

	private static SimulatedCardReader reader() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Card holder");
		byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(), name, keys.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())).getEncoded();
		return new SimulatedCardReader(new CardSlot(der), Map.of(0x2F02, new byte[] { 1, 2, 3 }));
	}

	@Test
	void channelExchangesApdusUntilCardIsRemoved() throws Exception {
		SimulatedCardReader reader = reader();
		CardChannel channel = new CardChannelAdapter(reader);
		assertEquals("Card holder", channel.getSlots()[0].getSubject().getCommonName());
		assertTrue(channel.isCardPresent());
		assertArrayEquals(OK, channel.exchange(SELECT, false));
		assertArrayEquals(FILE_AND_OK, channel.exchange(READ_BINARY, true));
		assertArrayEquals(new byte[] { 0x6A, (byte) 0x82 }, channel.exchange(SELECT_UNKNOWN, false));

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
		assertArrayEquals(OK, sender.transmit(SELECT, (byte) 0));
		assertArrayEquals(FILE_AND_OK, sender.transmit(READ_BINARY, (byte) 0));

		reader.removeCard();
		ApduException error = assertThrows(ApduException.class, () -> sender.transmit(SELECT, (byte) 0));
		assertEquals(-10, error.getCode());
		assertTrue(error.getMessage().contains("ERR_TRANS"), error.getMessage());

		sender.setTransport((dad, sad, lenc, command, lenr, response) -> lenr + 1);
		assertThrows(ApduException.class, () -> sender.transmit(SELECT, (byte) 0));
	}
}
