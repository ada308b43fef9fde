package welroren.secsignersigg;

import javax.swing.tree.TreeNode;

/**
 * A node of the hash tree of an archive time stamp, with the role a verification found for it.
 * HashTreeRoot is the one implementation.
 */
interface HashTreeNode extends TreeNode {
	/**
	 * @param role 1 document or signature, 2 signature time stamp, 3 overhash, 4 archive data
	 *             (EvidenceRecord.ROLE_*)
	 */
	void setRole(int role);
}
