package welroren.secsignersigg;

/**
 * A text node (character data; CDATA sections are read as text).
 */
class XmlText extends XmlNode {
	private final String text;

	public XmlText(String text) {
		this.text = text;
	}

	public String getValue() {
		return text;
	}
}
