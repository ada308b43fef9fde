package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;

/**
 * The abstract base class for all ASN.1 subclasses
 */

abstract class ASNObject implements Serializable {
	protected byte[] content;
	protected transient InputStream input;
	
	public ASNObject() {
	}
	
	protected void setContent (byte[] content) {
		this.content = content;
	}
	
	
	
	/**
     * Sets an InputStream from which the content can be read later.
     */
    protected void setInputStream (InputStream stream) {
    	input = stream;
	}
	
    protected boolean hasInputStream () {
    	return (null != input);
     }
	

	public abstract void writeTo(OutputStream os) throws IOException;

    public byte[] getEncoded () {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    
	    try {
		    writeTo(baos);
		} catch (IOException e) {
		    throw new IllegalStateException("IOException on a BAOS in ASNObject: " + e.getMessage());
        }
	    return baos.toByteArray();
    } 
    
    
    /**
     * Returns the resulting number of bytes in the
     * encoding (without actually encoding)
     * 
     * @return The number of bytes in the encoding,
     * including Tag and length octets
     */
    public abstract long getEncodedLength();
	
    public byte[] getContent () throws IOException {
    	return content;
    }
	
    /** 
     * Returns the resulting number of bytes in the encoding
     * of the content only (without Tag and length octets)
     * 
     * @return the number of content bytes
     */
    public abstract long getContentLength();

	/**
	 * Dumps the content of a byte array as hex string into the buffer.
	 * The indent is prefixed first if indentFlag is set. A blank follows
	 * every two bytes and an extra blank every eight bytes; after sixteen
	 * bytes a line feed and the indent are appended, and every ten lines
	 * an additional line feed.
	 */
	public static void dumpHex(byte[] ba, StringBuffer sb, String indent, boolean indentFlag) {
		
		if (indentFlag)
			sb.append(indent);
		String copy;
		int counterIndentFlag = 0;
		for (int i=0, g=ba.length; i<g; i++) {
			copy = Integer.toHexString(ba[i] & 0xFF);
			if (copy.length() < 2)
				copy = '0' + copy;
			sb.append(copy);
			if (1 == i%2)
				sb.append(' ');
			if (0 == (i+1)%8)
				sb.append(' ');
			if (0 == (i+1)%16) {
				sb.append('\n');
				counterIndentFlag++;
				if (0 == counterIndentFlag%10)
					sb.append('\n');
				sb.append(indent);
			}
		}
	}
    
  
	/** 
	 * Checks for equality based on the DER encoding.
	 */
	@Override
	public boolean equals (Object o) {
		if (!(o instanceof ASNObject))
			return false;

		try {
			return ByteArrayUtil.areEqual(((ASNObject)o).getEncoded(), getEncoded());
		} catch (Exception ex) {
			return false;
		}
	}
	

    @Override
    public int hashCode () {
		Sha1 sha1 = new Sha1();
		sha1.update(getEncoded());
		byte[] baHashValue = sha1.digest();
		return (baHashValue[0] & 0xFF) << 24 |
		           (baHashValue[1] & 0xFF) << 16 |
		           (baHashValue[2] & 0xFF) << 8 |
		           (baHashValue[3] & 0xFF);
    }	
	

	/**
	 * Returns a <I>true</I> value if this object is a subclass of
	 * a string type.
	 *
	 * @return true, if this object is a string type, false otherwise.
	 */
	public boolean isStringType () {
		return false;
	}



	/**
     * Interprets this object as a string: The string corresponding to
	 * the payload is returned. The parameter indentString indicates
	 * the indentation of the entire string; moreIndent is a boolean
	 * value which indicates whether further indentation occurs.
	 * 
     */
	public abstract String toPrefixedString (String indentString,
		boolean moreIndent) throws ParseException;

    /**
     * Interprets this object as a string, by calling the method
	 * <I>toPrefixedString</I> and catching the occurring exceptions.
     */
	@Override
	public String toString () {
		try {
			return toPrefixedString("", false);
		} catch (ParseException e) {
			return "Cannot parse this " + getClass().getName();
		}
	}
}
