package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;

/**
 * A node of the hash tree built from the reduced hash tree of an archive time stamp (RFC 4998),
 * and so the root of the tree below it. A leaf holds one of the hash values written in the
 * reduced hash tree; an inner node stands for one list (PartialHashtree) and has as children the
 * node of the list below, if any, and the values of its list. The hash of an inner node is the
 * hash of its children's hashes, sorted in binary ascending order and concatenated.
 */
class HashTreeRoot implements HashTree, HashTreeNode, RootHashNode {
	private static final int RFC = 0, ALTERNATIVE = 1, FALLBACK = 2;
	private static final String[] ROLES = {"", "Document ", "Signature time stamp ", "Overhash ", "Archive ", "Unknown "};

	private final HashAlgorithm algorithm;
	/** The hash value of a leaf, null for an inner node. */
	private final byte[] value;
	private final List<HashTreeRoot> children = new ArrayList<>();
	private HashTreeRoot parent;
	private int role;

	private HashTreeRoot(HashAlgorithm algorithm, byte[] value) {
		this.algorithm = algorithm;
		this.value = value;
	}

	/**
	 * Builds the tree of a reduced hash tree: SEQUENCE OF PartialHashtree (SEQUENCE OF OCTET
	 * STRING), the list of the covered data first.
	 *
	 * @return the root, null for an empty reduced hash tree
	 */
	static HashTreeRoot build(Asn1Object reducedHashtree, HashAlgorithm algorithm) throws ParseException {
		HashTreeRoot node = null;
		try {
			for (int i = 0; i < reducedHashtree.size(); i++) {
				Asn1Object list = (Asn1Object) reducedHashtree.get(i);
				HashTreeRoot inner = new HashTreeRoot(algorithm, null);
				if (null != node)
					inner.add(node);
				for (int j = 0; j < list.size(); j++)
					inner.add(new HashTreeRoot(algorithm, list.get(j).getContent()));
				node = inner;
			}
		} catch (IOException | ClassCastException e) {
			throw new ParseException("Cannot read the reduced hash tree: " + e, 0);
		}
		return node;
	}

	private void add(HashTreeRoot child) {
		child.parent = this;
		children.add(child);
	}

	/** Puts each value of the first list below this node, the covered data, into the map under its HashValue. */
	void addLeaves(Map<HashValue, HashTreeNode> nodes) {
		if (!children.isEmpty() && null == children.get(0).value)
			children.get(0).addLeaves(nodes);
		else
			for (HashTreeRoot child : children)
				nodes.put(new HashValue(child.value), child);
	}

	private byte[] compute(int form) {
		if (null != value)
			return value;
		List<byte[]> hashes = new ArrayList<>();
		for (HashTreeRoot child : children)
			hashes.add(child.compute(form));
		if (ALTERNATIVE == form && null == children.get(0).value) {
			for (int i = 1; i < hashes.size(); i++)
				if (Arrays.equals(hashes.get(0), hashes.get(i))) {
					hashes.remove(0);
					break;
				}
		}
		if (FALLBACK == form && 1 == hashes.size())
			return hashes.get(0);
		hashes.sort(Arrays::compareUnsigned);
		algorithm.reset();
		for (byte[] hash : hashes)
			algorithm.update(hash);
		return algorithm.digest();
	}

	@Override
	public byte[] getHash() {
		return compute(RFC);
	}

	@Override
	public byte[] getAlternativeHash() {
		return compute(ALTERNATIVE);
	}

	@Override
	public byte[] getFallbackHash() {
		return compute(FALLBACK);
	}

	@Override
	public HashAlgorithm getHashAlgorithm() {
		return algorithm;
	}

	@Override
	public RootHashNode getRootHash() {
		return this;
	}

	@Override
	public void setRole(int role) {
		this.role = role;
	}

	/** The line of this node in a path: its role, if it has one, and its hash in hex. */
	public String getLabel() {
		return ROLES[role] + Hex.encode(getHash());
	}

	@Override
	public TreeNode getChildAt(int childIndex) {
		return children.get(childIndex);
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	@Override
	public int getIndex(TreeNode node) {
		return children.indexOf(node);
	}

	@Override
	public boolean getAllowsChildren() {
		return null == value;
	}

	@Override
	public boolean isLeaf() {
		return children.isEmpty();
	}

	@Override
	public Enumeration<? extends TreeNode> children() {
		return Collections.enumeration(children);
	}
}
