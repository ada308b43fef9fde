package welroren.secsignersigg;

/**
 * A CT-API style transport (CT_data).
 */
interface ApduTransport {
	/**
	 * Sends a command and fills the response buffer.
	 *
	 * @return the response length, or a negative CT-API error code
	 */
	int sendCommand(byte dad, byte sad, int lenc, byte[] command, int lenr, byte[] response);

	/**
	 * Rejects a negative CT-API return code with an ApduException naming the error.
	 */
	static void checkStatus(int code) throws ApduException {
		if (code >= 0)
			return;
		String name;
		switch (code) {
		case -1: name = "ERR_INVALID (invalid parameter or value)"; break;
		case -8: name = "ERR_CT (card terminal error)"; break;
		case -10: name = "ERR_TRANS (transmission error)"; break;
		case -11: name = "ERR_MEMORY (memory allocation error)"; break;
		case -127: name = "ERR_HOST (abort by host or operating system)"; break;
		case -128: name = "ERR_HTSI (HTSI error)"; break;
		default: name = "unknown error"; break;
		}
		throw new ApduException(code, "CT-API " + name + ", code " + code);
	}
}
