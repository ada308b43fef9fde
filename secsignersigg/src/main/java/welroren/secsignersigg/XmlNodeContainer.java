package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node with child nodes (elements and texts, in document order). The top of a tree stands for
 * its document.
 */
abstract class XmlNodeContainer extends XmlNode {
	/** The parent the node was first appended to; null at the top of a tree. */
	XmlNodeContainer parent;
	private final List<XmlNode> children = new ArrayList<XmlNode>();

	List<XmlNode> childList() {
		return children;
	}

	/**
	 * Appends a child. A node is not taken from a parent it already has: it is then listed by
	 * both, and keeps its first parent (and so the namespaces in scope there).
	 */
	public void appendChild(XmlNode child) {
		children.add(child);
		if (child instanceof XmlNodeContainer && ((XmlNodeContainer) child).parent == null)
			((XmlNodeContainer) child).parent = this;
	}

	/** The child nodes, elements and texts. */
	public Iterator<XmlNode> children() {
		return children.iterator();
	}

	/** The child elements. */
	public Iterator<XmlNode> childIterator() {
		return children.stream().filter(child -> child instanceof XmlElement).iterator();
	}

	public int getChildCount() {
		return children.size();
	}

	public XmlNode getFirstChild() {
		return children.isEmpty() ? null : children.get(0);
	}

	/** This node and all nodes below it, in document order. */
	public XmlNodeSet getDepthFirstNodes() {
		XmlNodeSet nodes = new XmlNodeSet();
		nodes.addSubtree(this);
		return nodes;
	}
}
