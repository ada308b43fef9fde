/*
 * ENUMERATED keeps the integer storage of ASNInteger, including its BigInteger conversion and text
 * form. Its encoded length is the content length plus the header size measured in a scratch
 * stream.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

/**
 * Is an encapsulation of <I>ENUMERATED</I> in ASN.1
 */

class ASNEnumerated extends ASNInteger implements Serializable {
	
	
	public ASNEnumerated (byte[] content) {
		super(content);
	}
	
	public ASNEnumerated (BigInteger i) {
		super(i);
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
			throw new Error("IOException baosC: " + e.getMessage());
		}
    }

    @Override
    public void writeTo (OutputStream os) throws IOException {
        // The only difference from ASNInteger's encoding is the tag written here.
        Asn1Decoder.writeTagAndLength(os, 0x0A, false, false, getContentLength());
        os.write(content);
    }
	

}
