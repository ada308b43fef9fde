package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML (by the JDK's DOM parser) into an {@link XmlElement} tree. Prefixes and namespace
 * declarations are kept, white space too; comments and processing instructions are left out.
 */
final class XmlParser {
	private XmlParser() {
	}

	/** Parses namespace-aware, the encoding taken from the data. */
	public static XmlElement parse(byte[] data) throws ParseException {
		return parse(data, null, true);
	}

	/**
	 * @param encoding The encoding of the data, or null to take it from the data.
	 * @param namespaceAware If <code>false</code>, names are taken as written and namespace
	 * declarations as attributes.
	 * @return The root element.
	 */
	public static XmlElement parse(byte[] data, String encoding, boolean namespaceAware) throws ParseException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(namespaceAware);
			InputSource source = new InputSource(new ByteArrayInputStream(data));
			source.setEncoding(encoding);
			return convert(factory.newDocumentBuilder().parse(source).getDocumentElement());
		} catch (SAXException | IOException | ParserConfigurationException ex) {
			throw new ParseException("XML could not be parsed: " + ex.getMessage(), 0);
		}
	}

	private static XmlElement convert(Node node) {
		XmlElement element = node.getLocalName() == null ? new XmlElement(null, node.getNodeName())
			: new XmlElement(node.getPrefix(), node.getLocalName());
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI()))
				element.declareNamespace(attribute.getPrefix() == null ? "" : attribute.getLocalName(), attribute.getValue());
			else
				element.setAttribute(attribute.getName(), attribute.getValue());
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			if (child.getNodeType() == Node.ELEMENT_NODE)
				element.appendChild(convert(child));
			else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				element.appendChild(new XmlText(child.getNodeValue()));
		return element;
	}
}
