/*
 * Sends a command APDU over a settable transport and returns exactly as many bytes as the
 * transport reports receiving; setTransport must run before transmit, because the transport field
 * starts out null.
 */
package welroren.secsignersigg;

class ApduTransceiver implements ApduSender
{
	private ApduTransport transport;
	
	public ApduTransceiver()
	{
	}
	
	public void setTransport(ApduTransport transport)
	{
		this.transport = transport;
	}
	
	public byte[] transmit(byte[] apdu, byte cla) throws ApduException
	{
		int receiveBufferSize = 5000;
		byte[] receiveBuffer = new byte[receiveBufferSize];
		int receiveLength = this.transport.sendCommand(cla, (byte) 0x02, apdu.length, apdu, receiveBufferSize, receiveBuffer);
		ApduTransport.checkStatus(receiveLength);
		// A length beyond the 5000-byte buffer would make the copy below read past its end, so it
		// fails here instead.
		if (receiveLength > receiveBufferSize)
		{
			throw new ApduException("The card returned " + receiveLength + " bytes, but the buffer only has " + receiveBufferSize + " bytes");
		}
		byte[] responseData = new byte[receiveLength];
		System.arraycopy(receiveBuffer, 0, responseData, 0, receiveLength);
		return responseData;
	}
}
