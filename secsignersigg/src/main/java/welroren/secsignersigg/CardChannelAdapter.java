/*
 * Adapts a SmartCardDriver to the CardChannel interface by forwarding each call to it unchanged.
 */
package welroren.secsignersigg;

class CardChannelAdapter implements CardChannel
{
	private SmartCardDriver delegate;
	
	public CardChannelAdapter(SmartCardDriver delegate)
	{
		this.delegate = delegate;
	}
	
	public CardSlot[] getSlots() throws CardException
	{
		return delegate.getSlots();
	}

	public byte[] exchange(byte[] commandApdu, boolean withLe) throws CardException
	{
		// Any Exception from the driver is logged and rethrown as a CardException holding only its
		// text, so callers lose the original type and stack trace.
		try
		{
			return delegate.exchange(commandApdu, withLe);
		}
		catch (Exception e)
		{
			Log.log(e);
			throw new CardException(e.toString());
		}
	}

	public boolean isCardPresent() throws CardException
	{
		try
		{
			return delegate.isCardPresent();
		}
		catch (Exception e)
		{
			Log.log(e);
			throw new CardException(e.toString());
		}
	}
}
