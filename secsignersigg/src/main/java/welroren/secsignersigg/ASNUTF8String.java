package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Is an encapsulation of a UTF-8 encoded string in ASN.1, written with
 * the given tag.
 */
class ASNUTF8String extends ASNObject implements Serializable {

	
	private byte tagByte;
	
    public ASNUTF8String (byte[] content, byte tag) {
	    setContent(content);
		this.tagByte = tag;
	}
	
    @Override
    public void writeTo (OutputStream os) throws IOException {
        Asn1Decoder.writeTagAndLength(os, tagByte, false, false, content.length);
        os.write(content);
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
			throw new Error("IOException baosD: " + e.getMessage());
		}
	}

    @Override
    public boolean isStringType() {
    	return true;
    }
    

    /**
     * Interprets this object as a string: The string is interpreted
     * as a standard Java string using UTF8 encoding.
     *
     * @param indentString Indentation of the entire string.
     * @param moreIndent Additional indentation.
     */
    @Override
    public String toPrefixedString (String indentString, boolean moreIndent) {
    	StringBuffer sb = new StringBuffer();
    	
		if (moreIndent)
		  sb.append(indentString);
		try {
			sb.append(new String(content, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("JVM does not know UTF-8: " +
											e.getMessage());
		}
		
		return sb.toString(); 
	}
	
}
