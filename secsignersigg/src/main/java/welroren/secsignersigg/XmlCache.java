package welroren.secsignersigg;

import java.util.HashMap;

/**
 * Node sets computed once per document, by key.
 */
class XmlCache {
	private final XmlNodeContainer root;
	private final HashMap<String,XmlNodeSet> sets = new HashMap<String,XmlNodeSet>();

	public XmlCache(XmlNodeContainer root) {
		this.root = root;
	}

	/** The document (top of the tree) the cached sets belong to. */
	public XmlNodeContainer getRoot() {
		return root;
	}

	public XmlNodeSet get(String key) {
		return sets.get(key);
	}

	public void put(String key, XmlNodeSet nodes) {
		sets.put(key, nodes);
	}
}
