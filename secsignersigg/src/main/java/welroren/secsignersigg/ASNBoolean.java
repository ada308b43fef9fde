package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;

/**
 * Is an encapsulation of <I>BOOLEAN</I> in ASN.1
 */
class ASNBoolean extends ASNObject implements Serializable {
	
	final public static byte[] TRUE_BYTES = {(byte)0xFF};
	final public static byte[] FALSE_BYTES = {(byte)0x00};
	 
	public ASNBoolean (byte[] value) throws ParseException {
		setContent(value);
		if (value.length != 1)
			throw new ParseException("Incorrect encoding for ASNBoolean" +
									 Hex.encode(value), 0);
	}
	
	public ASNBoolean (boolean value) {
		content = (value) ? TRUE_BYTES : FALSE_BYTES;
	    setContent(content);
	}
	
	@Override
	public long getContentLength() {
		return content.length;
	}
	
	@Override
	public long getEncodedLength() {
		return 3;
	}
	
    @Override
    public void writeTo (OutputStream os) throws IOException {
        Asn1Decoder.writeTagAndLength(os, 0x01, false, false, 1);
        os.write(content);
    }
  
    public boolean booleanValue () {
    	return (content[0] == 0) ? false : true;
    }
    
    /**
     * Interprets this object as a string: The string corresponding to
     * <TRUE> or <FALSE> is returned.
     * 
     * @param indentString Indentation of the entire string.
     * @param moreIndent Additional indentation.
     */
	@Override
	public String toPrefixedString (String indentString, boolean moreIndent) {
		String s;
		
		s = new String();
		if (moreIndent)
			s += indentString;
		s += (booleanValue()) ? ("<true>") : ("<false>");
		
		return s;  
	}

}
