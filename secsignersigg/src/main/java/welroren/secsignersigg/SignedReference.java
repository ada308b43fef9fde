package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * One ds:Reference of a SignedInfo: the referenced nodes (same-document URIs only), its transforms
 * (enveloped signature, XPath Filter 2.0, C14N) and its digest.
 */
class SignedReference {
	/** The transforms a new reference gets before its filters and its canonicalization. */
	enum TransformType {
		/** No transform but the canonicalization. */
		NONE,
		/** The enveloped-signature transform: the Signature the reference is in is left out. */
		ENVELOPED_SIG
	}

	static final String ENVELOPED_SIGNATURE = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
	static final String XPATH_FILTER2 = "http://www.w3.org/2002/06/xmldsig-filter2";
	static final String EXCLUSIVE_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
	static final String INCLUSIVE_C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

	private final XmlElement element;
	/** The document the URI is resolved in. */
	private final XmlNodeContainer document;
	private final HashMap<String,XmlElement> ids;
	private final HashAlgorithm digestAlgorithm;
	private final XmlElement digestValueElement;

	/**
	 * Reads a Reference element.
	 * @param ids Id attribute values to their elements, for "#id" URIs.
	 * @throws ParseException DigestMethod or DigestValue is missing or the digest method is unknown.
	 */
	public SignedReference(XmlElement reference, String dsigPrefix, HashMap<String,XmlElement> ids)
		throws ParseException {

		element = reference;
		document = reference.getNodeContainer();
		this.ids = ids;
		XmlElement digestMethod = reference.findChild(null, "DigestMethod");
		digestValueElement = reference.findChild(null, "DigestValue");
		if (null == digestMethod || null == digestValueElement)
			throw new ParseException("DigestMethod or DigestValue missing in Reference " + getUri(), 0);
		digestAlgorithm = HashAlgorithmFactory.getByUri(digestMethod.getAttribute("Algorithm"));
	}

	/**
	 * Builds a new Reference element; its DigestValue is set later.
	 * @param document The document the URI is resolved in.
	 * @param referenceId The Id attribute of the Reference.
	 * @param elementUri The URI: "#" and the Id of the referenced element, or "" for the document.
	 * @param typeUri The Type attribute, none if empty.
	 * @param filters XPath Filter 2.0 filters applied after the transform type's transform, or null.
	 * @param inclusive <code>true</code> for inclusive, <code>false</code> for exclusive C14N.
	 */
	public SignedReference(XmlNodeContainer document, String referenceId, String elementUri, String typeUri,
		String dsigPrefix, HashAlgorithm digestAlgorithm, TransformType transformType,
		XPathTransformFilter[] filters, boolean inclusive, HashMap<String,XmlElement> ids) {

		this.document = document;
		this.ids = ids;
		this.digestAlgorithm = digestAlgorithm;
		element = new XmlElement(dsigPrefix, "Reference");
		if (null != referenceId && referenceId.length() > 0)
			element.setAttribute("Id", referenceId);
		element.setAttribute("URI", elementUri);
		if (null != typeUri && typeUri.length() > 0)
			element.setAttribute("Type", typeUri);

		XmlElement transforms = new XmlElement(dsigPrefix, "Transforms");
		if (TransformType.ENVELOPED_SIG == transformType)
			transforms.appendChild(transform(dsigPrefix, ENVELOPED_SIGNATURE));
		if (null != filters && filters.length > 0) {
			XmlElement filterTransform = transform(dsigPrefix, XPATH_FILTER2);
			for (XPathTransformFilter filter : filters) {
				XmlElement xpath = new XmlElement("dsig-xpath", "XPath");
				xpath.declareNamespace("dsig-xpath", XPATH_FILTER2);
				xpath.setAttribute("Filter", filter.getFilterType().getName());
				xpath.appendChild(new XmlText(filter.getXPath()));
				filterTransform.appendChild(xpath);
			}
			transforms.appendChild(filterTransform);
		}
		transforms.appendChild(transform(dsigPrefix, inclusive ? INCLUSIVE_C14N : EXCLUSIVE_C14N));
		element.appendChild(transforms);

		XmlElement digestMethod = new XmlElement(dsigPrefix, "DigestMethod");
		digestMethod.setAttribute("Algorithm", digestAlgorithm.getAlgorithmUri());
		element.appendChild(digestMethod);
		digestValueElement = new XmlElement(dsigPrefix, "DigestValue");
		element.appendChild(digestValueElement);
	}

	private static XmlElement transform(String dsigPrefix, String algorithm) {
		XmlElement transform = new XmlElement(dsigPrefix, "Transform");
		transform.setAttribute("Algorithm", algorithm);
		return transform;
	}

	public XmlElement getElement() {
		return element;
	}

	public String getUri() {
		return element.getAttribute("URI");
	}

	public HashAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/** Whether the last canonicalization transform is inclusive; without one it is (XMLDSig's default). */
	public boolean isInclusive() {
		boolean inclusive = true;
		for (XmlElement transform : transforms()) {
			String algorithm = transform.getAttribute("Algorithm");
			if (null != algorithm && algorithm.indexOf("xml-exc-c14n") > 0)
				inclusive = false;
			else if (null != algorithm && algorithm.indexOf("xml-c14n") > 0)
				inclusive = true;
		}
		return inclusive;
	}

	public byte[] getDigestValue() {
		String text = digestValueElement.getTextContent();
		return null == text ? new byte[0] : Base64.decode(text.replaceAll("\\s", ""));
	}

	public void setDigestValue(byte[] digestValue) {
		digestValueElement.childList().clear();
		digestValueElement.appendChild(new XmlText(new String(Base64.encode(digestValue, false), StandardCharsets.US_ASCII)));
	}

	/** The nodes to digest, for a reference in a Signature (the enveloping one of this Reference). */
	public XmlNodeSet getTransformedNodes() throws ParseException {
		XmlNodeContainer signature = element;
		while (null != signature && !(signature instanceof XmlElement && ((XmlElement) signature).matchesLocalName("Signature")))
			signature = signature.parent;
		return applyTransforms((XmlElement) signature, null);
	}

	/**
	 * Dereferences the URI and applies the transforms but the canonicalization.
	 * @param signatureElement The Signature an enveloped-signature transform leaves out.
	 * @param cache The document's cache, or null.
	 * @return The nodes in document order.
	 * @throws ParseException The URI cannot be resolved or a transform is not supported.
	 */
	public XmlNodeSet applyTransforms(XmlElement signatureElement, XmlCache cache) throws ParseException {
		XmlNodeSet documentNodes = null;
		if (null != cache && cache.getRoot() == document) {
			documentNodes = cache.get("DepthFirstList");
			if (null == documentNodes) {
				documentNodes = document.getDepthFirstNodes();
				cache.put("DepthFirstList", documentNodes);
			}
		} else
			documentNodes = document.getDepthFirstNodes();

		String uri = getUri();
		XmlNodeSet nodes;
		if (null == uri || uri.length() == 0)
			nodes = documentNodes;
		else if (uri.startsWith("#")) {
			XmlElement target = null == ids ? null : ids.get(uri.substring(1));
			if (null == target)
				throw new ParseException("No element with Id " + uri.substring(1) + " for Reference", 0);
			nodes = target.getDepthFirstNodes();
		} else
			throw new ParseException("Only same-document references are supported: " + uri, 0);

		for (XmlElement transform : transforms()) {
			String algorithm = transform.getAttribute("Algorithm");
			if (ENVELOPED_SIGNATURE.equals(algorithm)) {
				if (null == signatureElement)
					throw new ParseException("No Signature for the enveloped-signature transform", 0);
				nodes = select(nodes, signatureElement.getDepthFirstNodes(), false);
			} else if (XPATH_FILTER2.equals(algorithm))
				nodes = select(nodes, filter(transform, documentNodes), true);
			else if (null == algorithm || algorithm.indexOf("c14n") < 0)
				throw new ParseException("Unsupported transform " + algorithm + " in Reference " + uri, 0);
		}
		return nodes;
	}

	private XmlElement[] transforms() {
		XmlElement transforms;
		try {
			transforms = element.findChild(null, "Transforms");
		} catch (ParseException ex) {
			transforms = null;
		}
		XmlElement[] transform = null == transforms ? null : transforms.findChildren(null, "Transform");
		return null == transform ? new XmlElement[0] : transform;
	}

	/** The nodes of <code>nodes</code> that are (keep) or are not (!keep) in <code>other</code>. */
	private static XmlNodeSet select(XmlNodeSet nodes, XmlNodeSet other, boolean keep) {
		XmlNodeSet result = new XmlNodeSet();
		for (Iterator<XmlNode> i = nodes.iterator(); i.hasNext(); ) {
			XmlNode node = i.next();
			if (other.contains(node) == keep)
				result.addNode(node);
		}
		return result;
	}

	/**
	 * The filter node set of an XPath Filter 2.0 transform: all document nodes, intersected with,
	 * reduced by or joined with the subtrees each XPath selects, in turn.
	 */
	private XmlNodeSet filter(XmlElement transform, XmlNodeSet documentNodes) throws ParseException {
		XmlElement[] xpaths = transform.findChildren(null, "XPath");
		if (null == xpaths)
			throw new ParseException("XPath Filter 2.0 transform without XPath", 0);
		Map<XmlNode,Node> copies = new IdentityHashMap<XmlNode,Node>();
		Node root = ((XmlElement) document).toDom(copies);
		Map<Node,XmlNode> originals = new IdentityHashMap<Node,XmlNode>();
		for (Map.Entry<XmlNode,Node> copy : copies.entrySet())
			originals.put(copy.getValue(), copy.getKey());

		XmlNodeSet result = documentNodes;
		for (XmlElement xpath : xpaths) {
			XPathTransformFilter.FilterType type = XPathTransformFilter.FilterType.forName(xpath.getAttribute("Filter"));
			if (null == type)
				throw new ParseException("Unknown XPath Filter " + xpath.getAttribute("Filter"), 0);
			XmlNodeSet selected = new XmlNodeSet();
			for (XmlNode node : evaluate(xpath, root, originals))
				if (node instanceof XmlNodeContainer)
					selected.addSubtree((XmlNodeContainer) node);
				else
					selected.addNode(node);
			if (XPathTransformFilter.FilterType.UNION == type) {
				XmlNodeSet joined = new XmlNodeSet();
				for (Iterator<XmlNode> i = documentNodes.iterator(); i.hasNext(); ) {
					XmlNode node = i.next();
					if (result.contains(node) || selected.contains(node))
						joined.addNode(node);
				}
				result = joined;
			} else
				result = select(result, selected, XPathTransformFilter.FilterType.INTERSECT == type);
		}
		return result;
	}

	/** The elements and texts the XPath selects, evaluated in the namespaces in scope of its element. */
	private static java.util.List<XmlNode> evaluate(final XmlElement xpathElement, Node root,
		Map<Node,XmlNode> originals) throws ParseException {

		XPath path = XPathUtil.newXPath(xpathElement::lookupNamespace);
		String expression = xpathElement.getTextContent();
		NodeList selected;
		try {
			selected = (NodeList) path.evaluate(null == expression ? "" : expression.trim(), root, XPathConstants.NODESET);
		} catch (XPathExpressionException ex) {
			throw new ParseException("XPath " + expression + " cannot be evaluated: " + ex.getMessage(), 0);
		}
		java.util.List<XmlNode> nodes = new java.util.ArrayList<XmlNode>();
		for (int i = 0; i < selected.getLength(); i++) {
			XmlNode node = originals.get(selected.item(i));
			if (null != node)
				nodes.add(node);
		}
		return nodes;
	}

	@Override
	public String toString() {
		return "Reference URI=\"" + getUri() + "\" Id=\"" + element.getAttribute("Id") + "\" Type=\""
			+ element.getAttribute("Type") + "\" DigestMethod=" + digestAlgorithm.getAlgorithmUri();
	}
}
