package javax.realtime;

import com.norrerel.jamaica.lang.LowLevelRTSJ;

/**
 * This class manages stacked memory. A {@code StackedMemory} is either the
 * root of a stack of memories, a host that owns a container inside its
 * parent, or a guest that takes its backing memory from the container of its
 * host. Resizing is possible only as long as the stacked memory has no guest
 * and is not in use as allocation context.
 * <p>
 * Internally the following offsets (in blocks) are kept:
 * <ul>
 * <li>backingMemorySize: the size of the backing memory of this area</li>
 * <li>guestOffset: the position at which the next guest starts</li>
 * <li>containerOffset: the end of the free container space of a host, or
 * {@code -1} for a guest</li>
 * </ul>
 * The memory consumption is based entirely on the backing memory.
 */
public class StackedMemory extends ScopedMemory {

	/**
	 * For a host: the block where its container, and so its backing memory, starts.
	 */
	private int containerStart;

	/**
	 * For a guest: the host whose container gave the guest its backing memory.
	 */
	private StackedMemory claimedFrom;

	/**
	 * This constructor connects the constructed StackedMemory to the current
	 * stacked memory scope.
	 * 
	 * @param sizeInBytes
	 *            the backing memory size in bytes
	 * @param containerSizeInBytes
	 *            the container size in bytes
	 */
	public StackedMemory(long sizeInBytes, long containerSizeInBytes) {
		// Passes null as the logic; a non-zero container size makes this area a host, or a root
		// when the current area is not stacked memory.
		super(sizeInBytes, containerSizeInBytes, null);
	}

	/**
	 * This constructor connects the constructed StackedMemory to the current
	 * stacked memory scope.
	 * 
	 * @param sizeInBytes
	 *            the backing memory size in bytes
	 * @param hostSizeInBytes
	 *            the container size in bytes
	 * @param logic
	 *            the logic to run when this area is entered
	 */
	public StackedMemory(long sizeInBytes, long hostSizeInBytes, Runnable logic) {
		super(sizeInBytes, hostSizeInBytes, logic);
	}

	/**
	 * This constructor connects the constructed StackedMemory to the current
	 * stacked memory scope.
	 * 
	 * @param initialSizeEstimate
	 *            the estimator for the backing memory size
	 * @param threadCountEstimate
	 *            the estimator for the container size
	 */
	public StackedMemory(SizeEstimator initialSizeEstimate,
			SizeEstimator threadCountEstimate) {
		this(initialSizeEstimate, threadCountEstimate, null);
	}

	/**
	 * This constructor connects the constructed StackedMemory to the current
	 * stacked memory scope.
	 * 
	 * @param initialSizeEstimate
	 *            the estimator for the backing memory size
	 * @param threadCountEstimate
	 *            the estimator for the container size
	 * @param logic
	 *            the logic to run when this area is entered
	 */
	public StackedMemory(SizeEstimator initialSizeEstimate, SizeEstimator threadCountEstimate, Runnable logic) {
		super(getEstimate(initialSizeEstimate), getEstimate(threadCountEstimate), logic);
	}

	/**
	 * This constructor connects the constructed StackedMemory to the current
	 * stacked memory scope as a guest.
	 * 
	 * @param sizeInBytes
	 *            the backing memory size in bytes
	 */
	public StackedMemory(long sizeInBytes) {
		// A container size of zero is what marks the new area as a guest of the current stacked
		// memory.
		super(sizeInBytes, 0, null);
	}

	/**
	 * This constructor connects the constructed StackedMemory to the current
	 * stacked memory scope.
	 * 
	 * @param estimator
	 *            the estimator to ask for the size
	 */
	public StackedMemory(SizeEstimator estimator) {
		super(estimator);
	}

	/**
	 * This constructor connects the constructed StackedMemory to the current
	 * stacked memory scope as a guest.
	 * 
	 * @param sizeInBytes
	 *            the backing memory size in bytes
	 * @param logic
	 *            the logic to run when this area is entered
	 */
	public StackedMemory(long sizeInBytes, Runnable logic) {
		// The zero container size makes this a guest, the same as the single-argument size
		// constructor.
		super(sizeInBytes, 0, logic);
	}

	public StackedMemory(SizeEstimator estimator, Runnable logic) {
		super(estimator, logic);
	}

	/**
	 * Resizes this {@code StackedMemory}.
	 * <ul>
	 * <li>If this {@code StackedMemory} has a guest, this method throws
	 * {@code IllegalStateException}.</li>
	 * <li>If this {@code StackedMemory} is currently being used as allocation
	 * context, the method throws an {@code IllegalStateException}.</li>
	 * <li>If the new size exceeds the maximum size, this method throws an
	 * {@code OutOfMemoryError}</li>
	 * </ul>
	 * 
	 * @param newSizeInBytes
	 *            the new size
	 */
	public void resize(long newSizeInBytes) {
		// Once a guest sits behind this area's backing memory, changing the size would shift
		// memory the guest already uses.
		if (hasGuest()) {
			throw new IllegalStateException(
					"cannot resize, stacked memory already has a guest");
		}
		// A non-zero reference count means some thread allocates here, so the backing memory must
		// not move or shrink.
		if (getReferenceCount() > 0) {
			throw new IllegalStateException(
					"cannot resize stacked memory when "
					+ "currently being used as allocation context");
		}
		if (newSizeInBytes > getMaximumSize()) {
			throw new OutOfMemoryError(
					"cannot resize to a size larger than the maximum size");
		}
		if (isHost()) {
			/*
			 * A host keeps the guest offset itself.
			 */
			StackedMemory host = this;
			// A host keeps its own guest offset, so growing the backing memory by n blocks pushes
			// the next guest start n blocks further. Example: backing 10, guest offset 40, new
			// size 12 blocks gives guest offset 42.
			host.guestOffset += bytes2blocks(newSizeInBytes)
					- host.backingMemorySize;
		} else {
			/*
			 * A guest moves the guest offset of its host.
			 */
			StackedMemory host = getStackedHost();
			// A guest is the last claim in its host's container, so the host's guest offset moves
			// by the same block difference.
			host.guestOffset += bytes2blocks(newSizeInBytes)
					- backingMemorySize;
		}
		// This is assigned only after the offsets are adjusted, because both differences above
		// read the old backing size.
		this.backingMemorySize = bytes2blocks(newSizeInBytes);
	}

	/**
	 * Returns the maximum size of this {@code StackedMemory} in bytes.
	 */
	@Override
	public long getMaximumSize() {
		// Without a guest the area may grow into free container space; with one it is pinned at
		// its current size.
		if (hasGuest()) { // has got a guest
			/*
			 * with a guest the backing memory cannot grow
			 */
			return blocks2bytes(backingMemorySize);
		} else {
			if (isStackedRoot()) {
				// For the root, containerOffset is the whole container, so the root may grow to
				// fill it.
				return blocks2bytes(containerOffset);
			}

			if (isHost()) {
				/*
				 * the backing memory plus the free part of the container
				 */
				return blocks2bytes(backingMemorySize
						+ (containerOffset - guestOffset));
			}

			// is hosted by a host
			StackedMemory host = getStackedHost();
			// A guest may grow from its start up to the end of the host's free container space.
			return blocks2bytes(host.containerOffset - guestOffset);
		}
	}


	/**
	 * Returns true only when a new root was created, that is, when the current area is not stacked
	 * memory and a container was requested.
	 */
	boolean initStackedMemory(long sizeInBytes, long containerSizeInBytes) {
		boolean root = false;

		// A container size of zero skips this check, because zero means a guest with no container.
		if (containerSizeInBytes != 0
				&& sizeInBytes > containerSizeInBytes) {
			throw new IllegalArgumentException("the backing memory "
					+ "size is larger" + "than the container size");
		}

		// Offsets of the parent and host are read and changed together, so all setup runs under
		// the memory area heap lock.
		synchronized (memoryAreaHeapLock) {
			if (containerSizeInBytes == 0) {
				/* Is a guest, as it has no container */
				initStackedGuest(sizeInBytes, loadStackedParent());
			} else {
				/* Is a host */
				if (!(LowLevelRTSJ.getMemoryArea() instanceof StackedMemory)) {
					/* Is a new root as the current area is not stacked memory */
					root = true;
					initStackedRoot(sizeInBytes, containerSizeInBytes);
				} else {
					/* Is hosted by some stacked memory */
					initStackedHost(sizeInBytes, containerSizeInBytes,
							loadStackedParent());
				}
			}
		}
		return root;
	}

	/*
	 * The root keeps the container size in sizeInBytes; its guests start right
	 * after its own backing memory.
	 */
	private void initStackedRoot(long sizeInBytes, long containerSizeInBytes) {
		isStacked = 1;
		// Only the root keeps a non-zero sizeInBytes; isStackedRoot and isHost rely on this value
		// to tell the root apart.
		this.sizeInBytes = containerSizeInBytes;
		/* A newly created stacked memory contains no allocations */
		allocatedBlocksInBackingMemory = 0;
		/*
		 * guests start after the backing memory of the root
		 */
		guestOffset = bytes2blocks(sizeInBytes);
		/*
		 * Get the containers offset
		 */
		containerOffset = bytes2blocks(containerSizeInBytes);
		this.backingMemorySize = bytes2blocks(sizeInBytes);
	}

	/**
	 * This method initializes a {@code StackedMemory} that is a host whose
	 * container is taken from the container of its stacked parent.
	 */
	private void initStackedHost(long sizeInBytes, long containerSizeInBytes,
			StackedMemory parent) {
		// Only a host has a container from which a nested host can take space.
		if (!parent.isHost()) {
			throw new IllegalStateException(
					"parent is not a stacked memory host.");
		}

		// The requested container must fit in the parent's free space, which lies between its
		// guest offset and container offset.
		if (containerSizeInBytes > blocks2bytes(parent.containerOffset -
				parent.guestOffset)) {
			throw new IllegalArgumentException(
					"size exceeds parent container size");
		}
		/* share the blocks of the parent */
		this.firstBlock = parent.firstBlock;
		/* Copy parents position in container. */
		this.containerOffset = parent.containerOffset;
		/*
		 * Claim the container memory from the parent and set the parents
		 * container size accordingly
		 */
		parent.containerOffset -= bytes2blocks(containerSizeInBytes);
		containerStart = parent.containerOffset;
		/* Position the guest offset */
		guestOffset = parent.containerOffset + bytes2blocks(sizeInBytes);
		createStackedMemory();

		isStacked = 1;

		/* A newly created stacked memory contains no allocations */
		this.allocatedBlocksInBackingMemory = 0;
		/* The knowledge about the container is not saved */
		this.sizeInBytes = 0;
		this.numBlocks = 0;
		this.backingMemorySize = bytes2blocks(sizeInBytes);
		
	}

	private void initStackedGuest(long sizeInBytes, StackedMemory parent) {
		// Only one guest may occupy a parent at a time, because guests are placed one after
		// another.
		if (parent.hasGuest()) {
			throw new IllegalStateException(
					"stacked memory already has a guest");
		}
		StackedMemory host = getStackedHost();
		claimedFrom = host;
		// The guest must fit in the host's free space between its guest offset and container end.
		if (sizeInBytes > blocks2bytes(host.containerOffset - host.guestOffset)) {
			throw new OutOfMemoryError(
					"Guest backing memory " + "size exceeds remaining space"
							+ " in host container");
		}
		/* Mark this as a guest */
		this.containerOffset = -1;
		/* The guest starts at the hosts guest offset */
		this.guestOffset = host.guestOffset;

		/* share the blocks of the parent */
		this.firstBlock = parent.firstBlock;
		createStackedMemory();

		isStacked = 1;

		/* A newly created stacked memory contains no allocations */
		this.allocatedBlocksInBackingMemory = 0;
		/* The knowledge about the container is not saved */
		this.sizeInBytes = 0;
		this.numBlocks = 0;
		this.backingMemorySize = bytes2blocks(sizeInBytes);
		/* Claim the backing memory from the host */
		host.guestOffset += bytes2blocks(sizeInBytes);
	}

	/**
	 * Is this memory the root of the stacked memory tree.
	 * 
	 * @return {@code true} iff this stacked memory is the root of the stack.
	 */
	protected boolean isStackedRoot() {
		// A root is the only stacked area with a non-zero sizeInBytes; hosts and guests set it to
		// 0.
		return isStacked == 1 && sizeInBytes > 0;
	}

	/**
	 * Is this stacked memory currently occupied by some guest.
	 * 
	 * @return {@code true} iff this memory currently hosts another memory
	 */
	protected boolean hasGuest() {
		// A guest exists when the next-guest offset lies beyond this area's own end. For a guest
		// that is judged through the host's offset, since the host keeps the offset for the whole
		// chain.
		return isStackedRoot() && guestOffset > backingMemorySize
				|| isHost() && guestOffset > (containerStart
								+ backingMemorySize) ||
							   isGuest() && getStackedHost().guestOffset > (guestOffset +
							   				backingMemorySize);
	}

	/**
	 * This method follows the parent path to locate the nearest stacked
	 * memory that is a host.
	 * 
	 * @return the host of this {@code StackedMemory}
	 */
	protected StackedMemory getStackedHost() {
		// A guest keeps the host it claimed from; its parent is dropped each time it is left.
		if (claimedFrom != null) return claimedFrom;
		MemoryArea maybeStackedParent = parent_.recover();
		if (!(maybeStackedParent instanceof StackedMemory)) {
			throw new IllegalStateException(
					"could not find host of stacked memory");
		}
		StackedMemory stacked_parent = (StackedMemory) maybeStackedParent;
		// Guests keep no container of their own, so the search walks up through guests until it
		// reaches a host or the root.
		if (!stacked_parent.isHost()) {
			/*
			 * the parent is a guest, continue with its host
			 */
			return stacked_parent.getStackedHost();
		}
		return stacked_parent;
	}

	protected StackedMemory loadStackedParent() {
		/*
		 * The parent is the current memory area.
		 */
		parent_ = new CheakyRef<MemoryArea>();
		// The parent is always the area that is current during construction, not where the object
		// itself lives.
		parent_.store(LowLevelRTSJ.getMemoryArea());

		MemoryArea maybeStackedParent = parent_.recover();
		if (maybeStackedParent == null) {
			/*
			 * No memory area is in use right now.
			 */
			throw new IllegalStateException(
					"no memory area is currently in use");
		}

		// A non-zero isStacked is the only check made before the cast below.
		if (maybeStackedParent.isStacked == 0) {
			throw new IllegalStateException("parent is not stacked memory");
		}
		return (StackedMemory) maybeStackedParent;
	}


	/**************************************************************************
	 * Internal Helper Methods
	 * 
	 *************************************************************************/

	/**
	 * Checks if the current memory is a {@code StackedMemory} host, i.e. the
	 * root or a memory with its own container.
	 * 
	 * @return {@code true} iff this memory is a host
	 */
	protected boolean isHost() {
		// The root has a non-zero sizeInBytes. Other hosts have zero and a non-negative
		// containerOffset, which separates them from guests at -1.
		return isStackedRoot() || sizeInBytes == 0 && containerOffset >= 0;
	}

	protected boolean isGuest() {
		return containerOffset == -1;
	}

	@Override
	protected boolean memoryNeedsToBeFreed() {
		/*
		 * Only the root frees the memory.
		 */
		return super.memoryNeedsToBeFreed() && isStackedRoot();
	}

	@Override
	protected boolean memoryNeedsToBeCleared() {
		// A root is never cleared; the other areas must hand their space back to the root.
		return !isStackedRoot();
	}
	protected void clearMemory() {
		if (isGuest()) {
			/*
			 * A guest gives its backing memory back to the host it was
			 * claimed from.
			 */
			claimedFrom.guestOffset -= backingMemorySize;
			freeStacked();
		} else if (!isStackedRoot()) {
			MemoryArea parent = getMemoryArea(this);
			/*
			 * A host gives its container back to the area it was allocated in.
			 */
			freeStacked();
			// The container end saved at creation is restored after freeing, giving the claimed
			// container back to the parent.
			parent.containerOffset = containerOffset;
		}

	}
	/**
	 * Gets the size of the backing memory in bytes.
	 * 
	 * @return the size of the backing memory in bytes
	 */
	public long size() {
		// Reports only the backing memory; for a host the container is not counted.
		return blocks2bytes(backingMemorySize);
	}

	public long memoryConsumed() {
		return blocks2bytes(allocatedBlocksInBackingMemory);
	}

	public long memoryRemaining() {
		return blocks2bytes(backingMemorySize - allocatedBlocksInBackingMemory);
	}

	public String toString() {
		return "StackedMemory #" + index + " type: " + typeString()
				+ " backing memory size: " + backingMemorySize
				+ " guest offset: " + guestOffset + " container offset: "
				+ containerOffset;

	}
	private String typeString() {
		if (isStackedRoot()) {
			return "root";
		} else if (isGuest()) {
			return "guest";
		} else if (isHost()) {
			return "host";
		} else {
			return "unknown";
		}
	}
}
