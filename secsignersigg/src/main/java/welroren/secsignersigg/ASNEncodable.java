/*
 * Declares what an encodable ASN.1 value offers: DER value bytes, writing to a stream, encoded and
 * value lengths, and indented text.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Marker interface for encodable ASN.1 objects.
 */

interface ASNEncodable {
	byte[] getValueDer() throws IOException;

	void getEncoded(OutputStream out) throws IOException;

	long getEncodedLength();

	long getValueLength();

	String toString(String indent, boolean moreIndent) throws ParseException;
}
