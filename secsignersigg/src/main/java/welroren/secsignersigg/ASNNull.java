/*
 * Represents ASN.1 NULL, which has no content. Its encoding is the fixed two bytes in NULL_BYTES,
 * which getEncoded returns, writeTo writes and getEncodedLength counts.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Is an encapsulation of <I>NULL</I> in ASN.1
 */
class ASNNull extends ASNObject implements Serializable {
	
	public final static byte[] NULL_BYTES = {
		(byte)0x05, (byte)0x00
	};

	public ASNNull() {
	}
	
	@Override
	public long getContentLength() {
		return 0;
	}
	
	@Override
	public long getEncodedLength() {
		return 2;
	}
	
	@Override
	public byte[] getEncoded() {
		return NULL_BYTES;
	}
	
    @Override
    public void writeTo (OutputStream os) throws IOException {
        os.write(NULL_BYTES);
    }
	
	@Override
	public byte[] getContent () {
		// The content field is never set in this class, so an empty array is built instead of
		// returning that field.
		return new byte[0];
	}
	
	@Override
	public String toPrefixedString (String indentString, boolean moreIndent) {
    	StringBuffer sb = new StringBuffer();
	  
     	if (moreIndent)
     		sb.append(indentString);
		
		sb.append("<null>");
		return sb.toString();
	}

}
