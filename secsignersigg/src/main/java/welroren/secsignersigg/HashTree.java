package welroren.secsignersigg;

/**
 * The hash tree of an archive time stamp, seen as a whole: its digest algorithm and its root hash.
 * HashTreeRoot is the one implementation; every node of a tree is the root of the tree below it.
 */
interface HashTree {
	HashAlgorithm getHashAlgorithm();

	RootHashNode getRootHash();
}
