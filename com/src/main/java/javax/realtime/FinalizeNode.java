package javax.realtime;

/**
 * One pending finalizer of a scoped memory area. The VM links a node in front of the list whose
 * head is kept, as an int from obj2int, in {@link MemoryArea#finalize} for each object with a
 * finalizer that is allocated in the scope; the scope runs them when its last user leaves.
 * {@link ScopedMemory} keeps one node without an object as the sentinel that ends every list.
 */
class FinalizeNode {

	/**
	 * The object whose finalize() is still to be run; null only in the sentinel.
	 */
	Object object;

	/**
	 * The node after this one, the sentinel at the end of the list.
	 */
	FinalizeNode next;

	/**
	 * Nodes are filled in by the VM when it links them, so there is nothing to set up here.
	 */
	FinalizeNode() {
	}
}
