package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An ordered set of nodes (elements and texts), each node at most once. An element in the set
 * stands for its attributes and namespace declarations too.
 */
class XmlNodeSet {
	private final List<XmlNode> nodes = new ArrayList<XmlNode>();
	private final Set<XmlNode> members = Collections.newSetFromMap(new IdentityHashMap<XmlNode,Boolean>());

	public void addNode(XmlNode node) {
		if (members.add(node))
			nodes.add(node);
	}

	/** Adds the element and all nodes below it, in document order. */
	public void addSubtree(XmlNodeContainer element) {
		addNode(element);
		for (XmlNode child : element.childList())
			if (child instanceof XmlNodeContainer)
				addSubtree((XmlNodeContainer) child);
			else
				addNode(child);
	}

	public XmlNode getNode(int index) {
		return nodes.get(index);
	}

	public boolean contains(XmlNode node) {
		return members.contains(node);
	}

	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	public Iterator<XmlNode> iterator() {
		return nodes.iterator();
	}
}
