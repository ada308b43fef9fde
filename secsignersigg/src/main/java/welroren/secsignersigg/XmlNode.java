package welroren.secsignersigg;

/**
 * A node of the XML tree: an element, a text or an attribute.
 */
abstract class XmlNode {

	/** The text of a text node, the value of an attribute, the own text of an element. */
	public abstract String getValue();
}
