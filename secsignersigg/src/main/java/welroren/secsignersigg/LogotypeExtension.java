package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The logotype extension (RFC 3709), kept as its decoded value.
 */
class LogotypeExtension extends Extension {
	public LogotypeExtension(ObjectIdentifier oid, boolean critical, ASNObject value) {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}

	@Override
	public String format(String indent, boolean withIndent) throws ParseException {
		return value.toPrefixedString(indent, withIndent);
	}
}
