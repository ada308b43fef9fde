package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

/**
 * Is an encapsulation of <I>INTEGER</I> in ASN.1
 */

class ASNInteger extends ASNObject implements Serializable {
    public ASNInteger (byte[] content) {
	    setContent(content);
	} 

	public ASNInteger (BigInteger i) {
		setContent(i.toByteArray());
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
    		
    		return l + Asn1Decoder.writeTagAndLength(baos, 0x04 /* OCTETSTRING */, false, false, l);
		} catch (IOException e) {
			throw new Error("IOException baosE: " + e.getMessage());
		}
    }

    @Override
    public void writeTo (OutputStream os) throws IOException {
        Asn1Decoder.writeTagAndLength(os, 0x02, false, false, getContentLength());
        os.write(content);
    }
    
    public BigInteger toBigInteger () {
    	return new BigInteger(content);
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
    	StringBuffer sb = new StringBuffer();
    	
		if (moreIndent)
		  sb.append(indentString);
		sb.append(new BigInteger(content).toString());
		
		
		return sb.toString(); 
	}
}
