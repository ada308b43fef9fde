package welroren.secsignersigg;

import java.text.ParseException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * XPath (by javax.xml.xpath) over an {@link XmlElement} tree. A prefix in the path means the
 * namespace it is declared for in the document (the first declaration in document order).
 */
final class XPathUtil {
	private XPathUtil() {
	}

	/** An XPath whose prefixes mean the namespaces that the function gives for them. */
	static XPath newXPath(final Function<String,String> namespaces) {
		XPath path = XPathFactory.newInstance().newXPath();
		path.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				String uri = namespaces.apply(prefix);
				return uri == null ? XMLConstants.NULL_NS_URI : uri;
			}

			public String getPrefix(String uri) {
				throw new UnsupportedOperationException();
			}

			public Iterator<String> getPrefixes(String uri) {
				throw new UnsupportedOperationException();
			}
		});
		return path;
	}

	/**
	 * @param context The element the path starts from; "/" is the top of its tree.
	 * @return The first element selected, or null if the path selects no element.
	 * @throws ParseException The path cannot be evaluated.
	 */
	public static XmlElement selectElement(XmlElement context, String xpath) throws ParseException {
		Map<XmlNode,Node> copies = new IdentityHashMap<XmlNode,Node>();
		context.toDom(copies);
		final Map<String,String> prefixes = new HashMap<String,String>();
		for (Iterator<XmlNode> i = context.getNodeContainer().getDepthFirstNodes().iterator(); i.hasNext(); ) {
			XmlNode node = i.next();
			if (node instanceof XmlElement)
				for (Map.Entry<String,String> declaration : ((XmlElement) node).declaredNamespaces().entrySet())
					prefixes.putIfAbsent(declaration.getKey(), declaration.getValue());
		}
		XPath path = newXPath(prefixes::get);
		Object selected;
		try {
			selected = path.evaluate(xpath, copies.get(context), XPathConstants.NODE);
		} catch (XPathExpressionException ex) {
			throw new ParseException("XPath " + xpath + " cannot be evaluated: " + ex.getMessage(), 0);
		}
		for (Map.Entry<XmlNode,Node> copy : copies.entrySet())
			if (copy.getValue() == selected && copy.getKey() instanceof XmlElement)
				return (XmlElement) copy.getKey();
		return null;
	}
}
