package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A certificate extension (or a QC statement): OID, criticality and the decoded value.
 * Encodes as Extension ::= SEQUENCE { extnID, critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }.
 */
abstract class Extension extends ASNObject {
	protected ObjectIdentifier oid;
	protected boolean critical;
	protected ASNObject value;

	public Extension() {
	}

	public ObjectIdentifier getOid() {
		return oid;
	}

	/**
	 * Describes the extension's value.
	 */
	public abstract String format(String indent, boolean withIndent) throws ParseException;

	/**
	 * Makes the extension class that belongs to the OID.
	 *
	 * @param value the decoded value, or its OCTET STRING if <code>wrapped</code>
	 * @param wrapped true if value is still the extnValue OCTET STRING, whose content is decoded first
	 */
	public static Extension create(ASNObject value, ObjectIdentifier oid, boolean critical, boolean wrapped)
			throws IOException, ParseException {
		if (wrapped)
			value = Asn1Decoder.decode(value.getContent());
		switch (oid.getIdentifier()) {
		case "2.5.29.36":
			return new PolicyConstraintsExtension(oid, critical, value);
		case "2.5.29.16":
			return new PrivateKeyUsagePeriodExtension(oid, critical, value);
		case ObjectIdentifier.QC_STATEMENTS:
			return new QcStatementsExtension(oid, critical, value);
		case "1.3.6.1.5.5.7.1.12":
			return new LogotypeExtension(oid, critical, value);
		default:
			return new GenericExtension(oid, critical, value);
		}
	}

	private Asn1Object toSequence() {
		Asn1Object sequence = new Asn1Object(true);
		sequence.add(oid);
		if (critical)
			sequence.add(new ASNBoolean(true));
		sequence.add(new Asn1Tagged(0x04, value.getEncoded()));
		return sequence;
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		toSequence().writeTo(os);
	}

	@Override
	public long getEncodedLength() {
		return getEncoded().length;
	}

	@Override
	public long getContentLength() {
		return toSequence().getContentLength();
	}

	@Override
	public String toPrefixedString(String indentString, boolean moreIndent) throws ParseException {
		return format(indentString, moreIndent);
	}
}
