package javax.realtime;

/**
 * This class is used to estimate the amount of memory needed for a
 * memory area.
 */

public final class SizeEstimator {
    private long numBytes = 0;
	
    /**
     * Returns the estimated size in bytes.
     */
    public long getEstimate() {
	return numBytes;
    }
	
    /**
     * Called to reserve space for object of the given instance class
     * clazz not counting array elements.  The reserved memory is the
     * sum of the memory for each of the num instances clazz.
     *
     * @exception IllegalArgumentException Indicates that the clazz is null
     *            or num is negative
     */  
    public void reserve(Class<?> clazz, int num) {
	if (clazz==null) {
	    throw new IllegalArgumentException("clazz argument is null");
	}
	if (num<0) {
	    throw new IllegalArgumentException("num is negative");
	}

	long blocksPerObject = MemoryArea.numBlocks(clazz);
	// Bytes are the number of objects times blocks per object times block size. The division check
	// below detects a product that overflowed.
	long newnumBytes = num*blocksPerObject*MemoryArea.blockSize();
	boolean overflow =
	    ((num != 0 && blocksPerObject != newnumBytes / num / MemoryArea.blockSize()) ||
	     (numBytes >= Long.MAX_VALUE-newnumBytes));
	// On overflow, saturate at Long.MAX_VALUE instead of throwing.
	if (overflow) {
	    numBytes = Long.MAX_VALUE;
	}
	else {
	    numBytes += newnumBytes;
	}
    }
	
    /**
     * Called to reserve space for size.getEstimate() bytes.
     */
    public void reserve(SizeEstimator size) {
	reserve(size, 1);
    }

    /**
     * Called to reserve space for num memory areas, where each memory
     * area is reserved for size. The amount of space reserved is num
     * times size.getEstimate().
     */
    public void reserve(SizeEstimator size, int num) {
	if (size==null) {
	    throw new IllegalArgumentException("size argument is null");
	}
	if (num<0) {
	    throw new IllegalArgumentException("num is negative");
	}
	
	long bytesPerSize   = size.getEstimate();
	// Same overflow guard as above, with bytes per estimator in place of blocks per object.
	long newnumBytes = num*bytesPerSize;
	
	boolean overflow = 
	    ((num != 0 && bytesPerSize != newnumBytes / num) || 
	     (numBytes >= Long.MAX_VALUE-newnumBytes));
	
	if (overflow) {
	    numBytes = Long.MAX_VALUE;
	}
	else {
	    numBytes += newnumBytes;
	}
    }
	
    /**
     * Called to reserve space for an array of references of the given
     * length.
     */
    public void reserveArray(int length) {
	// Bits per element: a reference takes 8 times its byte size.
	reserveArray(length, 8 * MemoryArea.sizeOfReferenceInBytes());
    }

    public void reserveArray(int length, Class type) {
	if (type == boolean.class) {
	    reserveArray(length, 1);
	} else if (type == byte.class) {
	    reserveArray(length, 8);
	} else if (type == short.class) {
	    reserveArray(length, 16);
	} else if (type == char.class) {
	    reserveArray(length, 16);
	} else if (type == int.class) {
	    reserveArray(length, 32);
	} else if (type == float.class) {
	    reserveArray(length, 32);
	} else if (type == long.class) {
	    reserveArray(length, 64);
	} else if (type == double.class) {
	    reserveArray(length, 64);
	} else {
	    throw new IllegalArgumentException("type must be primitive type, not: " + type);
	}
    }

    /**
     * bpe is bits per element. Arrays that do not fit in the header are built as a tree: each
     * level adds blocks of references until the top level fits into the header.
     */
    private void reserveArray(long length, int bpe) {
	if (length<0) {
	    throw new IllegalArgumentException("length negative: "+length);
	}
	int bs=MemoryArea.blockSize();
	int aeh=MemoryArea.arrayElementsInHeaderInBytes();
	int aw=MemoryArea.arrayWidthInBytes();
	int w=MemoryArea.sizeOfReferenceInBytes();
	long size=length*bpe;
	// Rounds bits up to whole bytes, for example 10 booleans give 10 bits, which is 2 bytes.
	size = (size + 8-1) / 8; //elements to bytes
	long numBlocks;
	if (size==0) {
	    // Even an empty array takes one block.
	    numBlocks=1;
	}
	else {
	    numBlocks = (size+aw-1)/aw;
	    //Add a level of references until they fit into the header
	    while (size>aeh) {
		// Each leaf block needs one reference of w bytes at the next level up.
		size = (size + aw-1) / aw * w; //bytes needed
		numBlocks += (size + aw-1) / aw; //blocks needed
	    }
	}
	numBytes += numBlocks*bs;
    }

    
}
