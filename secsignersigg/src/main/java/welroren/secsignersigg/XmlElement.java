package welroren.secsignersigg;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An element. It is built without a document: its prefix is bound by a namespace declaration on
 * it or an ancestor ({@link #declareNamespace(String, String)}), or it is given its namespace.
 * Canonicalization, XPath and serialization work on a DOM copy of the tree.
 */
class XmlElement extends XmlNodeContainer {
	private final String prefix;
	private final String name;
	/** Given namespace; null if the prefix is resolved through the declarations in scope. */
	private final String namespace;
	/** Prefix ("" for the default namespace) to namespace URI, declared on this element. */
	private final Map<String,String> namespaces = new LinkedHashMap<String,String>();
	private final Map<String,XmlAttribute> attributes = new LinkedHashMap<String,XmlAttribute>();

	/**
	 * @param nsOrPrefix A namespace URI if it holds a ':' (no prefix can), else the prefix; null or
	 * "" for none.
	 * @param name The local name.
	 */
	public XmlElement(String nsOrPrefix, String name) {
		boolean isNamespace = nsOrPrefix != null && nsOrPrefix.indexOf(':') >= 0;
		this.namespace = isNamespace ? nsOrPrefix : null;
		this.prefix = (isNamespace || nsOrPrefix == null || nsOrPrefix.length() == 0) ? null : nsOrPrefix;
		this.name = name;
	}

	/** The local name. */
	public String getName() {
		return name;
	}

	public String getLocalName() {
		return getName();
	}

	/** The prefix, null if there is none. */
	public String getPrefix() {
		return prefix;
	}

	public String getNamespace() {
		return namespace != null ? namespace : lookupNamespace(prefix);
	}

	public boolean matchesLocalName(String localName) {
		return name.equals(localName);
	}

	/** The namespace bound to the prefix (null or "" for the default namespace) where this element is. */
	String lookupNamespace(String prefix) {
		String key = prefix == null ? "" : prefix;
		if (key.equals(XMLConstants.XML_NS_PREFIX))
			return XMLConstants.XML_NS_URI;
		for (XmlNodeContainer node = this; node != null; node = node.parent) {
			String uri = ((XmlElement) node).namespaces.get(key);
			if (uri != null)
				return uri.length() == 0 ? null : uri;
		}
		return null;
	}

	/** Declares a namespace on this element; prefix null or "" declares the default namespace. */
	public void declareNamespace(String prefix, String uri) {
		namespaces.put(prefix == null ? "" : prefix, uri);
	}

	Map<String,String> declaredNamespaces() {
		return namespaces;
	}

	//
	// TEXT
	//

	/** The text of the element's own text children, joined; null if it has none. */
	public String getTextValue() {
		StringBuilder text = null;
		for (XmlNode child : childList())
			if (child instanceof XmlText)
				(text == null ? text = new StringBuilder() : text).append(child.getValue());
		return text == null ? null : text.toString();
	}

	public String getText() {
		return getTextValue();
	}

	public String getTextContent() {
		return getTextValue();
	}

	public String getValue() {
		return getTextValue();
	}

	//
	// ATTRIBUTES
	//

	/** The value of the attribute of that name (as written, e.g. "lib:ATBRolle"), or null. */
	public String getAttribute(String name) {
		XmlAttribute attribute = attributes.get(name);
		return attribute == null ? null : attribute.getValue();
	}

	public String getAttributeValue(String name) {
		return getAttribute(name);
	}

	public XmlAttribute getAttributeNode(String name) {
		return attributes.get(name);
	}

	/** The attributes in the order set (parsed ones as the JDK's DOM gives them), without namespace declarations. */
	public Collection<XmlAttribute> getAttributes() {
		return attributes.values();
	}

	public Iterator<String> attributeNames() {
		return attributes.keySet().iterator();
	}

	public void setAttribute(String name, String value) {
		addAttribute(new XmlAttribute(name, value));
	}

	/** Adds the attribute, replacing one of the same name. */
	public void addAttribute(XmlAttribute attribute) {
		attributes.put(attribute.getName(), attribute);
	}

	//
	// CHILDREN
	//

	public void addElement(XmlElement element) {
		appendChild(element);
	}

	public void addText(XmlText text) {
		appendChild(text);
	}

	/**
	 * The only child element with that prefix and local name, or null.
	 * @param prefix null for any prefix.
	 * @param localName null for any name.
	 * @throws ParseException More than one child element matches.
	 */
	public XmlElement findChild(String prefix, String localName) throws ParseException {
		XmlElement[] found = findChildren(prefix, localName);
		if (found != null && found.length > 1)
			throw new ParseException("More than one child element " + localName + " in " + name, 0);
		return found == null ? null : found[0];
	}

	/** The child elements with that prefix and local name (null matches any), or null if none. */
	public XmlElement[] findChildren(String prefix, String localName) {
		List<XmlElement> found = new ArrayList<XmlElement>();
		for (XmlNode child : childList())
			if (child instanceof XmlElement) {
				XmlElement element = (XmlElement) child;
				if ((prefix == null || prefix.equals(element.prefix)) && (localName == null || localName.equals(element.name)))
					found.add(element);
			}
		return found.isEmpty() ? null : found.toArray(new XmlElement[0]);
	}

	/** Like {@link #findChild(String, String)}; the callers pass no namespace (null, any). */
	public XmlElement getChild(String prefix, String localName) throws ParseException {
		return findChild(prefix, localName);
	}

	public XmlElement[] getChildren(String prefix, String localName) {
		return findChildren(prefix, localName);
	}

	/** The document this element is in: the top of its tree. */
	public XmlNodeContainer getNodeContainer() {
		XmlNodeContainer top = this;
		while (top.parent != null)
			top = top.parent;
		return top;
	}

	//
	// DOM COPY: CANONICALIZATION, SERIALIZATION
	//

	/**
	 * Builds a DOM copy of the whole tree this element is in.
	 * @param copies Receives the copy of each element and text.
	 */
	Document toDom(Map<XmlNode,Node> copies) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().newDocument();
			((XmlElement) getNodeContainer()).copyTo(document, document, copies);
			return document;
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private void copyTo(Document document, Node parentCopy, Map<XmlNode,Node> copies) {
		Element copy = document.createElementNS(getNamespace(), prefix == null ? name : prefix + ":" + name);
		for (Map.Entry<String,String> declaration : namespaces.entrySet())
			copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
				declaration.getKey().length() == 0 ? "xmlns" : "xmlns:" + declaration.getKey(), declaration.getValue());
		for (XmlAttribute attribute : attributes.values()) {
			int colon = attribute.getName().indexOf(':');
			copy.setAttributeNS(colon < 0 ? null : lookupNamespace(attribute.getName().substring(0, colon)),
				attribute.getName(), attribute.getValue());
		}
		parentCopy.appendChild(copy);
		copies.put(this, copy);
		for (XmlNode child : childList())
			if (child instanceof XmlElement)
				((XmlElement) child).copyTo(document, copy, copies);
			else
				copies.put(child, copy.appendChild(document.createTextNode(child.getValue())));
	}

	/**
	 * Writes the canonical form (without comments) of this element, or of the nodes in the set
	 * (in document order, from the whole tree they are in), by the JDK's C14N.
	 * @param nodes The nodes to write, each element with its attributes and namespaces; null for all.
	 * @param replacements Not used.
	 * @param mode 2 for inclusive C14N 1.0, 3 for exclusive C14N.
	 */
	public void canonicalize(Writer out, XmlNodeSet nodes, HashMap<?,?> replacements, int mode)
		throws IOException, GeneralSecurityException, TransformException {

		Map<XmlNode,Node> copies = new IdentityHashMap<XmlNode,Node>();
		toDom(copies);
		// The JDK takes a node set in the XPath sense: attributes and namespace declarations are
		// nodes of their own, so those of each element go in with it.
		Set<Node> selected = new HashSet<Node>();
		for (Iterator<XmlNode> i = (nodes == null ? this : getNodeContainer()).getDepthFirstNodes().iterator(); i.hasNext(); ) {
			XmlNode node = i.next();
			if (nodes != null && !nodes.contains(node))
				continue;
			Node copy = copies.get(node);
			selected.add(copy);
			NamedNodeMap attributeCopies = copy.getAttributes();
			for (int a = 0; attributeCopies != null && a < attributeCopies.getLength(); a++)
				selected.add(attributeCopies.item(a));
		}
		TransformService c14n = TransformService.getInstance
			(mode == 3 ? CanonicalizationMethod.EXCLUSIVE : CanonicalizationMethod.INCLUSIVE, "DOM");
		c14n.init(null);
		NodeSetData<Node> data = selected::iterator;
		OctetStreamData result = (OctetStreamData) c14n.transform(data, null);
		out.write(new String(result.getOctetStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** This element as XML text, without XML declaration. */
	public String toString() {
		Map<XmlNode,Node> copies = new IdentityHashMap<XmlNode,Node>();
		toDom(copies);
		try {
			StringWriter text = new StringWriter();
			Transformer serializer = TransformerFactory.newInstance().newTransformer();
			serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			serializer.transform(new DOMSource(copies.get(this)), new StreamResult(text));
			return text.toString();
		} catch (TransformerException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
