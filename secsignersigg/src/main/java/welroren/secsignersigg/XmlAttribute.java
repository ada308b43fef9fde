package welroren.secsignersigg;

/**
 * An attribute, named as written (for example "lib:ATBRolle"). Namespace declarations are no
 * attributes here; see {@link XmlElement#declareNamespace(String, String)}.
 */
class XmlAttribute extends XmlNode {
	private final String name;
	private final String value;

	public XmlAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/** @param trim If <code>true</code>, leading and trailing white space is cut off. */
	public String getValue(boolean trim) {
		return (trim && value != null) ? value.trim() : value;
	}
}
