/*
 * Holds an ASN.1 BMPString as big-endian two-byte code units. The String constructor splits each
 * char into a high and a low byte, writeTo emits tag 0x1E before those bytes, and toPrefixedString
 * rebuilds the chars from the byte pairs.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Is an encapsulation of <I>BMPString</I> in ASN.1
 */
class ASNBMPString extends ASNObject implements Serializable {

    public ASNBMPString (byte[] content) {
	    setContent(content);
	}
	
    public ASNBMPString (String valueString) {
		char[] chars;

		chars = valueString.toCharArray();
		content = new byte[chars.length * 2];
		for (int i=0; i<chars.length; i++) {
			// The high byte comes first: 'é' (0x00E9) becomes 0x00, 0xE9.
			content[2*i]=(byte)((chars[i] >> 8) & 0xFF);
			content[2*i+1]=(byte)(chars[i] & 0xFF);
		}
	    setContent(content);
	}
	
    @Override
    public long getContentLength () {
    	return content.length;
    }
	
    @Override
    public long getEncodedLength () {
    	try {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		long l = getContentLength();
    		
    		// The header size is found by writing the header into a scratch stream and is added to
    		// the content length; the IOException below becomes an Error.
    		return l + Asn1Decoder.writeTagAndLength(baos, 0x04 /* OCTETSTRING */, false, false, l);
		} catch (IOException e) {
			throw new Error("IOException baosA: " + e.getMessage());
		}
    }
    
    @Override
    public void writeTo (OutputStream os) throws IOException {
        Asn1Decoder.writeTagAndLength(os, 0x1E, false, false, getContentLength());
        os.write(content);
    }


    @Override
    public boolean isStringType() {
    	return true;
    }
    

    /**
     * Interprets this object as a string: The string corresponding to
	 * the payload is returned.
     *
     * @param indentString Indentation of the entire string.
     * @param moreIndent Additional indentation.
     */
    @Override
    public String toPrefixedString (String indentString, boolean moreIndent) {
    	long l;
    	StringBuffer sb = new StringBuffer();
    	
		if (moreIndent)
		  sb.append(indentString);

		// Integer halving drops an odd trailing byte; for example, 5 content bytes yield 2 chars.
		l = getContentLength()/2;
		char[] cs = new char[(int)l];
		for (int i=0; i<l; i++) {
			cs[i] = (char)(((content[2*i] & 0xFF) << 8) | (content[2*i+1] & 0xFF));
		}
		sb.append(new String(cs));
		
		return sb.toString(); 
	}
	
}
