package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Is an encapsulation of <I>BIT STRING</I> in ASN.1
 */

class ASNBitString extends ASNObject implements Serializable  {

	/* First content byte holds the number of unused bits, then the payload */
	
    public ASNBitString(byte[] content) {
	    setContent(content);
	}
	
    public ASNBitString(byte numberOfUnusedBitsInPayload, byte[] payloadBits) {
    	content = new byte[payloadBits.length+1];
    	content[0] = numberOfUnusedBitsInPayload;
    	System.arraycopy(payloadBits, 0, content, 1, payloadBits.length);
	    setContent(content);
	}
	
	public boolean testBit (int i) {
    	byte[] b = getPayload();
    	int h, rem;
		
		h = i/8;
		if (h >= b.length)
			return false;
		else {
			rem = 7 - i%8;
			return (((b[h] >> rem) & 1) == 1);
		}
	}
	
	@Override
	public long getContentLength() {
			return content.length;

	}
	
	@Override
	public long getEncodedLength() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			long l = getContentLength();
			return l + Asn1Decoder.writeTagAndLength(baos, 0x04 /* OCTETSTRING */, false, false, l);
		} catch (IOException e) {
			throw new Error("IOException baosB: " + e.getMessage());
		}
    }
	
    @Override
    public void writeTo (OutputStream os) throws IOException {
        Asn1Decoder.writeTagAndLength(os, 0x03, false, false, getContentLength());
        os.write(content);
    }

    public byte[] getPayload() {
    	byte[] contentBytes;

    	contentBytes = new byte[content.length - 1];
    	System.arraycopy(content, 1, contentBytes, 0, contentBytes.length);
    	return contentBytes;    
    }
    
    public int getUnusedBits() {
    	return content[0];
    }
    
    /**
     * Interprets this object as a string: The string corresponding to
     * the payload is returned, appropriately indented and hex encoded.
     * 
     * @param indentString Indentation of the entire string.
     * @param moreIndent Additional indentation.
     */
	@Override
	public String toPrefixedString (String indentString, boolean moreIndent) {
    	StringBuffer sb = new StringBuffer();
    
		dumpHex(content, sb, indentString, moreIndent);
		return sb.toString(); 
	}
}
