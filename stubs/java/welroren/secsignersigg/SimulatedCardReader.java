package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for a card reader driver (SmartCardDriver and CT-API ApduTransport) with one
 * inserted card: the certificate of its key slot and a tiny file system of transparent files.
 * SELECT FILE by file id answers 90 00 or 6A 82, READ BINARY at most Le (0: 256) of the selected
 * file's bytes from the offset in P1-P2 and 90 00, or 6B 00 for an offset past the end, any other
 * instruction 6D 00. Once removed, the card is not present and exchange fails.
 */
class SimulatedCardReader implements SmartCardDriver, ApduTransport {
	private final CardSlot certificate;
	private final Map<Integer, byte[]> files;
	private byte[] selected;
	private boolean present = true;

	public SimulatedCardReader(CardSlot certificate, Map<Integer, byte[]> files) {
		this.certificate = certificate;
		this.files = files;
	}

	public void removeCard() {
		present = false;
	}

	@Override
	public CardSlot[] getSlots() {
		return new CardSlot[] { certificate };
	}

	@Override
	public boolean isCardPresent() {
		return present;
	}

	@Override
	public byte[] exchange(byte[] apdu, boolean withLe) throws CardException {
		if (!present)
			throw new CardException("No card in the reader");
		switch (apdu[1]) {
		case (byte) 0xA4:	// SELECT FILE, file id in the data field
			selected = files.get(((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF));
			return selected == null ? new byte[] { 0x6A, (byte) 0x82 } : new byte[] { (byte) 0x90, 0x00 };
		case (byte) 0xB0:	// READ BINARY
			if (selected == null)
				return new byte[] { 0x69, (byte) 0x86 };
			int offset = ((apdu[2] & 0x7F) << 8) | (apdu[3] & 0xFF);
			if (offset >= selected.length)
				return new byte[] { 0x6B, 0x00 };
			int length = Math.min(selected.length - offset, apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 256);
			byte[] response = Arrays.copyOfRange(selected, offset, offset + length + 2);
			response[length] = (byte) 0x90;
			response[length + 1] = 0x00;
			return response;
		default:
			return new byte[] { 0x6D, 0x00 };
		}
	}

	/** CT_data: -10 (ERR_TRANS) without a card, -11 (ERR_MEMORY) if the response does not fit. */
	@Override
	public int sendCommand(byte dad, byte sad, int lenc, byte[] command, int lenr, byte[] response) {
		try {
			byte[] answer = exchange(Arrays.copyOf(command, lenc), false);
			if (answer.length > lenr)
				return -11;
			System.arraycopy(answer, 0, response, 0, answer.length);
			return answer.length;
		} catch (CardException e) {
			return -10;
		}
	}
}
