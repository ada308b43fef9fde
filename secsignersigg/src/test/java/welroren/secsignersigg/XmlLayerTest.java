/*
 * Tests the XML layer. A parsed document is checked through XPath selection, element and attribute
 * access and child walking. Its canonical forms are compared byte for byte with the JDK's
 * inclusive and exclusive C14N of the same element. The same is done for a tree built in code,
 * whose serialization is checked first. The built tree is then canonicalized again with a node set
 * that leaves out a subtree. c14n and jdkC14n produce the two byte arrays under comparison; mode 3
 * means exclusive, and any other mode means inclusive on the JDK side.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class XmlLayerTest {

	// Prefixes and default namespace declared above the canonicalized subtree, attributes out of
	// order, a namespaced attribute, an escaped value, white space and an unused namespace.
	static final String DOC = "<r:Root xmlns:r=\"urn:r\" xmlns=\"urn:d\" xmlns:x=\"urn:x\" xmlns:u=\"urn:u\">\n"
		+ " <Item id=\"1\">one</Item>\n"
		+ " <Item z=\"&lt;&amp;&quot;\" id=\"2\" x:flag=\"y\">two <x:Sub b=\"2\" a=\"1\"/>\r\n</Item>\n</r:Root>";

	@Test
	void parseSelectWalkBuildAndCanonicalize() throws Exception {
		XmlElement root = XmlParser.parse(DOC.getBytes(StandardCharsets.UTF_8), "UTF-8", true);
		XmlElement item = XPathUtil.selectElement(root, "/r:Root/*[@id='2']");
		assertNull(XPathUtil.selectElement(root, "//*[@id='3']"));
		assertEquals("Item", item.getName());
		assertEquals("urn:d", item.getNamespace());
		// The text value joins the two text children around Sub. XML parsing turns the \r\n into
		// \n, which gives "two \n".
		assertEquals("two \n", item.getTextValue());
		assertEquals("y", item.getAttribute("x:flag"));
		// getValue(false) returns the unescaped value, so the three entity references come back as
		// their characters.
		assertEquals("<&\"", item.getAttributeNode("z").getValue(false));
		// z, id and x:flag; Item declares no namespaces that could be counted.
		assertEquals(3, item.getAttributes().size());
		XmlElement sub = item.findChild("x", "Sub");
		assertEquals("urn:x", sub.getNamespace());
		assertEquals(2, root.findChildren(null, "Item").length);
		// Two Item children match, and getChild throws where findChildren returns both.
		assertThrows(ParseException.class, () -> root.getChild(null, "Item"));
		int elements = 0;
		// The iterator also yields text nodes; only x:Sub is an element.
		for (Iterator<XmlNode> i = item.children(); i.hasNext(); )
			elements += i.next() instanceof XmlElement ? 1 : 0;
		assertEquals(1, elements);

		// Inclusive C14N must copy the namespaces declared on Root into the subtree, while
		// exclusive C14N keeps only those the subtree uses visibly.
		for (int mode = 2; mode <= 3; mode++)
			assertArrayEquals(jdkC14n(DOC, "2", mode), c14n(item, null, mode), "mode " + mode);

		// A tree built without a document, as XadesSignature builds SignedInfo.
		XmlElement info = new XmlElement("ds", "SignedInfo");
		info.declareNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
		info.declareNamespace("x", "urn:x");
		info.setAttribute("id", "s");
		XmlElement method = new XmlElement("ds", "CanonicalizationMethod");
		method.setAttribute("Algorithm", CanonicalizationMethod.EXCLUSIVE);
		info.appendChild(method);
		XmlElement value = new XmlElement("ds", "DigestValue");
		value.appendChild(new XmlText("a<b"));
		info.appendChild(value);
		// The output keeps the unused xmlns:x declaration, writes the childless element as
		// self-closing and escapes "<" in the text.
		String text = info.toString();
		assertEquals("<ds:SignedInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:x=\"urn:x\" id=\"s\">"
			+ "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/>"
			+ "<ds:DigestValue>a&lt;b</ds:DigestValue></ds:SignedInfo>", text);
		for (int mode = 2; mode <= 3; mode++)
			assertArrayEquals(jdkC14n(text, "s", mode), c14n(info, null, mode), "built, mode " + mode);

		// Limited to a node set: the SignedInfo without its DigestValue subtree.
		XmlNodeSet limited = new XmlNodeSet();
		limited.addNode(info);
		limited.addNode(method);
		// Exclusive C14N drops the unused xmlns:x and writes the empty element as a start and end
		// tag.
		assertEquals("<ds:SignedInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" id=\"s\">"
			+ "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></ds:CanonicalizationMethod>"
			+ "</ds:SignedInfo>", new String(c14n(info, limited, 3), StandardCharsets.UTF_8));
	}

	static byte[] c14n(XmlElement element, XmlNodeSet nodes, int mode) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Writer out = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
		// A new empty map is passed on each call, so no state is carried over between calls.
		element.canonicalize(out, nodes, new HashMap<Object,Object>(), mode);
		// Closing flushes the writer's buffered characters into bytes before they are read.
		out.close();
		return bytes.toByteArray();
	}

	/** The JDK's C14N of the element with that id, dereferenced as same-document reference "#id". */
	static byte[] jdkC14n(String xml, String id, int mode) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// The id is placed directly into the XPath expression; the ids used are "2" and "s".
		Element element = (Element) XPathFactory.newInstance().newXPath().evaluate("//*[@id='" + id + "']", doc, XPathConstants.NODE);
		DOMCryptoContext context = new DOMCryptoContext() { };
		// The id attribute must be registered as an ID for the "#id" reference to find the
		// element.
		context.setIdAttributeNS(element, null, "id");
		Data subtree = XMLSignatureFactory.getInstance("DOM").getURIDereferencer().dereference(new DOMURIReference() {
			public Node getHere() { return element.getAttributeNode("id"); }
			public String getURI() { return "#" + id; }
			public String getType() { return null; }
		}, context);
		// Mode 3 selects exclusive C14N and any other mode inclusive, both without comments.
		TransformService c14n = TransformService.getInstance
			(mode == 3 ? CanonicalizationMethod.EXCLUSIVE : CanonicalizationMethod.INCLUSIVE, "DOM");
		c14n.init(null);
		return ((OctetStreamData) c14n.transform(subtree, context)).getOctetStream().readAllBytes();
	}
}
