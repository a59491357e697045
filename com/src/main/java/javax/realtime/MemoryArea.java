package javax.realtime;

import com.norrerel.jamaica.AccessCheck;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class MemoryArea {
	/**
	 * Indices 0 and 1 are the two primordial areas; scoped areas on the scope stack start at
	 * MIN_SCOPESTACK_INDEX.
	 */
	static final int HEAPMEMORY_INDEX = 0;
	static final int IMMORTALMEMORY_INDEX = 1;
	static final int PRIMORDIAL_MEMORY_MAX_INDEX = 1;
	static final int MIN_SCOPESTACK_INDEX = 2;

	int scopeStackIndex;
	int maxAssignableScopeStackIndex;
	/**
	 * Held through CheakyRef so a reference to an area outside the heap can be kept without a
	 * direct heap-to-scope pointer.
	 */
	CheakyRef<MemoryArea> parent_;
	Object firstBlock;              // start of alloc'ed data area
	int numBlocks;                  // number of blocks in area
	private int allocatedBlocks;           // number of blocks used
	private int nextMemoryArea;            // free list
	private int prevMemoryArea;            // previous free area
	int finalize;
	int index = 0;

	protected static Object memoryAreaHeapLock = new Object();

	long sizeInBytes;                // size of area in bytes

	int isStacked = 0;
	int allocatedBlocksInBackingMemory = 0;
	int guestOffset = 0;
	int containerOffset;
	int backingMemorySize = 0;
	Runnable logic;

	private CheakyRef<EventThreadInMA> eventThread_; // thread currently in this memory area

	private Class<?> newType;
	private int  newLength;
	private CheakyRef<Constructor<?>> newConstructor_;
	private CheakyRef<Object[]> newArgs_;
	CheakyRef<Object> newInstance_;
	boolean newInstanceCausedException_;

	private Runnable getArray;
	private Runnable getObject;
	private Runnable newObjectArgs;

	/*
	 * This class's only purpose in life is to call  finalize_synchronized().
	 * It is constructed with each MemoryArea (it implicitly holds a reference
	 * to 'this').  It will automatically become finalizable after 'this' becomes
	 * finalizable.
	 */
	private volatile Object finalizer_ = new Object() {
            protected void finalize() throws Throwable {
		MemoryArea.this.finalize_synchronized();
		super.finalize();
            }
	};

	/*
	 * Result codes of the alloc call. When there are too many
	 * memory areas, a full GC and finalization are forced and
	 * the allocation is tried again.
	 */
	private static final int ALLOC_MEMAREA_ALLOCATION_OK     = 0;
	private static final int ALLOC_MEMAREA_ALLOCATION_NOT_IN_HEAP = 1;
	private static final int ALLOC_MEMAREA_TOO_MANY_MEMAREAS = 2;
	private static final int ALLOC_MEMAREA_OUT_OF_MEMORY     = 3;

	/*
	 * Register memory areas with the VM before we make our
	 * first allocation in the system heaps. Future allocations
	 * when registering a MemoryArea with the VM should be
	 * handled in a lock.
	 */
	static{
		// Both primordial areas must exist and be bound to their singletons before any other
		// MemoryArea is built, because init with initialize set calls HeapMemory.instance().
		HeapMemory heap =
			(HeapMemory)getMemoryAreaFromIndex(HEAPMEMORY_INDEX,
							   HeapMemory.class);
		ImmortalMemory immortal =
			(ImmortalMemory)getMemoryAreaFromIndex(IMMORTALMEMORY_INDEX,
							       ImmortalMemory.class);
		
		HeapMemory.instance = heap;
		ImmortalMemory.instance = immortal;

		// Size is derived from blocks already reserved by the VM, e.g. 1000 blocks of 64 bytes
		// give 64000; initialize is false so nothing is allocated again.
		heap.init((long)heap.numBlocks * MemoryArea.blockSize(),
			(long)heap.numBlocks * MemoryArea.blockSize(),
			null,
			false, 
			MemoryArea.HEAPMEMORY_INDEX);
		immortal.init((long)immortal.numBlocks * MemoryArea.blockSize(),
			(long)immortal.numBlocks * MemoryArea.blockSize(),
			null,
			false, 
			MemoryArea.IMMORTALMEMORY_INDEX);
	}

	private native int alloc(int numblocks);
        protected native void createStackedMemory();
        private native void free();
        protected native void freeStacked();
	static native MemoryArea getMemoryAreaFromIndex(int i, Class<?> clazz);
	static native int blockSize();
	static native int arrayElementsInHeaderInBytes();
	static native int arrayWidthInBytes();
	static native int sizeOfReferenceInBytes();
	static native void clearMemoryArea(MemoryArea ma);
	static native boolean strictRTSJ();
	static native long sizeOfImmortalMemory();
	static native int numBlocks(Class<?> clazz);
	static native int obj2int(Object o);
	static native Object int2obj(int i);
	static native MemoryArea getMA(Object obj);
	static native MemoryArea pushScopeOnScopeStack0(MemoryArea ma);
        static MemoryArea pushScopeOnScopeStack(MemoryArea ma){
		// The native stack represents the heap as null, so conversion happens on both sides of
		// each native call.
		return  null2heapMem(pushScopeOnScopeStack0(heapMem2null(ma)));
	}
	static native MemoryArea popScopeStack0(MemoryArea ma);
        static MemoryArea popScopeStack(MemoryArea ma){
		return null2heapMem(popScopeStack0(heapMem2null(ma)));
	}
	static native int resetScopeStack(int position);
	static native int getMemoryAreaStackDepth();
	static native MemoryArea getOuterMemoryArea0(int index);
        static MemoryArea getOuterMemoryArea(int index){
		return null2heapMem(getOuterMemoryArea0(index));
	}

        // a null stands for the heap memory area.
        static MemoryArea null2heapMem(MemoryArea ma){
                // The immortal index is mapped back to the singleton so callers can compare areas
                // by identity.
                if(ma==null) return HeapMemory.instance();
                else if(ma.index == IMMORTALMEMORY_INDEX) return ImmortalMemory.instance();
                else return ma;
        }
        static MemoryArea heapMem2null(MemoryArea ma){
                if(ma==HeapMemory.instance()) return null;
                else return ma;
        }
	static native void setMemoryBudgets(Thread t,
					    int initialBudget,
					    int warnBudget,
					    int maxBudget,
					    boolean enforce);
	static native int getAllocatedMemory(Thread t, boolean total);
	static native void setPendingAIE(Thread schedulable, AsynchronouslyInterruptedException aie);
	static native AsynchronouslyInterruptedException getPendingAIE(Thread schedulable);
	static native boolean checkAccess(long fromNeedsAccess, long toWantsAccess);
	static native int getMonitorControl(Object o);
	static native boolean setMonitorControl(Object o, int type);
	static native void setDefaultMonitorCeilingPri(int priority);

	protected MemoryArea(long size) {
		this(size,null);
	}
	protected MemoryArea(SizeEstimator se){
		this(se,null);
	}
	protected MemoryArea(long size,Runnable logic){
		this(size,logic, true);
	}

	/**
	 * Convert given no. of bytes to blocks. Adapt to bounded
	 * scoped data area sizes greater than 2GB (numBlocks and
	 * allocatedBlocks are integers): larger counts are clamped
	 * to Integer.MAX_VALUE. -1 is passed through unchanged.
	 */
	static int bytes2blocks(long bytes){
		// -1 passes through untouched so it keeps its meaning as a special size instead of turning
		// into a block count.
		if(bytes == -1) return -1;
		long t = bytes/blockSize() + (bytes%blockSize() > 0 ? 1 : 0);
		// Rounds up to whole blocks, so 100 bytes with 64-byte blocks gives 2; counts above
		// Integer.MAX_VALUE are clamped.
		return (t > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) t;
	}

	/**
	 * Convert no. of blocks to no. of bytes. Adapt to bounded
	 * scoped data area sizes greater than 2GB (numBlocks and
	 * allocatedBlocks are integers)
	 */
	static long blocks2bytes(int blocks){
		if(blocks == -1)
			return -1L;
		else
			return ((long)blocks) * blockSize();
	}

	MemoryArea(long size,Runnable logic, boolean initialize){
		this(size, size, logic, initialize);
	}

	MemoryArea(long size,long backingMemorySize,Runnable logic, boolean initialize){
		init(size,backingMemorySize,logic, initialize, -1);
	}

	EventThreadInMA eventThread(){return eventThread_.recover();}
	void setEventThread(EventThreadInMA t){eventThread_.store(t);}

        void init(long size,long backingMemorySize,Runnable logic,boolean initialize,int index){

	    // Runs before any field is set, so an unsupported subclass fails without allocating
	    // anything.
	    ensureMemoryTypeSupported();
	    
	    this.index = index;
	    if(size<0L){
	        throw new IllegalArgumentException("negative size of memory area");
	    }
	    // Only a StackedMemory may have a backing size that differs from its scope size.
	    if(backingMemorySize!=size&&!(this instanceof StackedMemory)){
		throw new IllegalArgumentException("varying scope & backing size set for unstacked memory");
	    }
	    if(this instanceof StackedMemory){
		// A stacked area sets its own size and decides here whether block allocation is still
		// needed.
		initialize = ((StackedMemory)this).initStackedMemory(size,backingMemorySize);
	    }
	    else{
		sizeInBytes = size;
	    }
	    this.logic=logic;
	    eventThread_ = new CheakyRef<EventThreadInMA>();
	    newConstructor_ = new CheakyRef<Constructor<?>>();
	    newArgs_        = new CheakyRef<Object[]>();
	    newInstance_    = new CheakyRef<Object>();
	    if(initialize){
		// The primordial singletons must exist before this area takes its own blocks.
		HeapMemory.instance(); // force to exist
		if(!(this instanceof ImmortalMemory)){
		    ImmortalMemory.instance();
		}
		init_synchronized();
	    }
	    // Start without a parent if none has been set.
	    if(parent_ == null){
		parent_ = new CheakyRef<MemoryArea>();
		parent_.store(null);
	    }
	    finalize = obj2int(null);
	    eventThread_.store(null);

	    // Create these only once for each MemoryArea.
	    // Run Runnables in the MemoryArea instead.
	    getArray = new Runnable() {
		    public void run(){
			try{
			    // Any Throwable is stored rather than thrown, so executeInArea returns normally
			    // and the caller rethrows it after leaving the area.
			    newInstance_.store(Array.newInstance(newType, newLength));
			}catch(Throwable t){
			    newInstance_.store(t);
			    newInstanceCausedException_ = true;
			}
		    }
		};
	    getObject = new Runnable() {
		    public void run(){
			try{
			    newInstance_.store(newType.newInstance());
			}catch(Throwable t){
			    newInstance_.store(t);
			    newInstanceCausedException_ = true;
			}
		    }
		};
	    newObjectArgs = new Runnable() {
		    public void run(){
			try{
			    newInstance_.store(newConstructor_.recover().newInstance(newArgs_.recover()));
			}catch(Throwable t){
			    // The constructor's own exception is kept, as newType.newInstance() passes it on.
			    newInstance_.store(t instanceof InvocationTargetException ? t.getCause() : t);
			    newInstanceCausedException_ = true;
			}
		    }
		};
	}

    private void ensureMemoryTypeSupported() {

	if(this instanceof HeapMemory
	   || this instanceof ImmortalMemory
	   || this instanceof ScopedMemory
	   || this instanceof ImmortalPhysicalMemory) {
	    // fine, is known
	} else {
	    throw new IllegalArgumentException("Unsupported MemoryArea subclass "
					       + this.getClass());
	}
    }

    private synchronized void init_synchronized() {

	// A nonzero numBlocks means blocks are already held, for example by the primordial areas, so
	// nothing is allocated twice.
	if (numBlocks == 0) { // only if we should really allocate
	    int blocks = bytes2blocks(sizeInBytes);
	    if ( blocks > 0 ) {
		int tries = 0;
		int result;
		// Allocation runs with the heap as current area; the native alloc reports
		// ALLOCATION_NOT_IN_HEAP otherwise.
		MemoryArea previousArea = pushScopeOnScopeStack(HeapMemory.instance());
		try {
		    // Up to 3 attempts; only TOO_MANY_MEMAREAS is retried, after GC and finalization have
		    // let unreachable areas free their slots.
		    do {
			if (tries > 0) {
			    System.gc();       // frees the plain Java objects
			    System.runFinalization(); // releases system objects
			}
			// The shared lock serializes native changes to the area free list with free() and
			// clearMemory() in finalization.
			synchronized (memoryAreaHeapLock) {
			    result = alloc(blocks);
			}
			tries++;
		    } while (result == ALLOC_MEMAREA_TOO_MANY_MEMAREAS && tries < 3);
		} finally {
		    popScopeStack(previousArea);
		}
		if (result == ALLOC_MEMAREA_ALLOCATION_NOT_IN_HEAP) {
		    throw new InternalError("Trying to allocate a MemoryArea within another MemoryArea");
		}
		if (result == ALLOC_MEMAREA_TOO_MANY_MEMAREAS) {
		    throw new InternalError("Too many MemoryAreas used simultaneously");
		}
		if (result == ALLOC_MEMAREA_OUT_OF_MEMORY) {
		    throw new OutOfMemoryError("Insufficient scoped memory ("
					      + System.getProperty("jamaica.scopedMemorySize")
					      + " bytes). "
					      + "Increase value via Builder option -scopedMemorySize or VM environment variable JAMAICAVM_SCOPEDSIZE.");
		}
		if (result != ALLOC_MEMAREA_ALLOCATION_OK) {
		    throw new InternalError("alloc() returned: "+result);
		}
	    }
	}
    }

    static long getEstimate(SizeEstimator se){
	if(se==null) throw new IllegalArgumentException("SizeEstimator is null");
	else return se.getEstimate();
    }
    
    protected MemoryArea(SizeEstimator se, Runnable logic) {
	this(getEstimate(se), logic);
    }

    private synchronized void finalize_synchronized() throws Throwable{
	// Areas that are primordial or still referenced are never released.
	if( (this instanceof ImmortalMemory)
	    || (this instanceof HeapMemory)
	    || ((this instanceof ScopedMemory)
		&& (((ScopedMemory)this).getReferenceCount()>0))
	    ){
	    throw new IllegalArgumentException("Cannot finalize() memory area while it is in use.");
	} else {
		// Freeing takes precedence over clearing; sizeInBytes is reset so size() reports 0 for a
		// released area.
		if (memoryNeedsToBeFreed()) {
			synchronized (memoryAreaHeapLock) {
				free();
			}
			sizeInBytes = 0;
		} else if (memoryNeedsToBeCleared()) {
				synchronized (memoryAreaHeapLock) {
				clearMemory();
			}
		}
        }
    }
	
    /**
     * Tests if memory needs to be freed (is allocated).
     * To be overridden by subclasses of MemoryArea with no allocated memory.
     * 
     * @return true if memory needs to be freed.
     */
    protected boolean memoryNeedsToBeFreed() {
        return this.numBlocks > 0;
    }
    
    /**
     * Tests if memory needs to be cleared.
     * To be overridden by subclasses of MemoryArea with no allocated memory.
     * 
     * @return true if memory needs to be cleared.
     */
    protected boolean memoryNeedsToBeCleared() {
        return false;
    }
    
    /**
     * This method should be overridden by subclasses that implement memory clearing.
     * The default implementation throws an IllegalStateException.
     * @throws IllegalStateException always.
     */
    protected void clearMemory() {
    	throw new IllegalStateException("Memory clearing not supported for this memory area type");
    }

	public void enter(){
		enter(logic);
	}

	public void enter(Runnable logic){
		enter(logic, true);
	}
	
	void enterInternal(Runnable logic){
		enter(logic, true);
	}

	/* Runs logic with this area pushed on the scope stack. A throwable
	 * from logic is passed through getPropagatableException for the
	 * enclosing area and rethrown.
	 */
	void enter(Runnable logic, boolean check){
		if(logic==null) throw new IllegalArgumentException("logic parameter is null");

	    if( check ){
		    checkForRTThread();
	    }
		// The enclosing area is captured before the push so getPropagatableException can judge the
		// exception against it.
		int outerIndex = getMemoryAreaStackDepth();
		MemoryArea outerMA =
				(outerIndex > 0)
				? getOuterMemoryArea(outerIndex - 1)
				: HeapMemory.instance();
		MemoryArea previousArea = pushScopeOnScopeStack(this);
		Throwable thr = null;
		try{
		    // The area is popped in finally before the exception is rethrown, so the scope stack
		    // is always restored.
		    logic.run();
		}catch(Throwable t){
			thr = getPropagatableException(t, outerMA);
		}finally{
			popScopeStack(previousArea);
		}
		if(thr != null){
		    if(thr instanceof RuntimeException)
			throw (RuntimeException)thr;
		    else if(thr instanceof Error)
			throw (Error)thr;
		    else throw new InternalError("logic.run() threw exception that is not declared: "+thr.getClass());
		}
	}

	/**
	 * No-ops for non-scoped areas; the reference count matters only to subclasses that override
	 * these.
	 */
	void incReferenceCount(boolean strict){ }

	void decReferenceCount(boolean strict){ }

	Throwable getPropagatableException(Throwable t, MemoryArea outerMA) throws OutOfMemoryError, ExceptionInInitializerError{
		return t;
	}	

	public static MemoryArea getMemoryArea(Object object){
		if(object==null){
			throw new IllegalArgumentException("object is null");
		}
		else{
			return null2heapMem(getMA(object));
		}
	}
	public long memoryConsumed(){
		return blocks2bytes(allocatedBlocks);
	}
	public long memoryRemaining(){
	    // Derived from whole blocks, so the result is always a multiple of blockSize().
	    return blocks2bytes(numBlocks-allocatedBlocks);
	}

	private void checkNewInstanceException() throws IllegalAccessException, InstantiationException{
		// The flag is cleared first so one failure is rethrown only once.
		if(newInstanceCausedException_){
			newInstanceCausedException_ = false;
			Object t = newInstance_.recover();
			newInstance_.store(null);
			if(t instanceof IllegalAccessException){
				throw (IllegalAccessException)t;
			}else if(t instanceof InstantiationException){
				throw (InstantiationException)t;
			}else if(t instanceof Error){
				throw (Error)t;
			}else if(t instanceof RuntimeException){
				throw (RuntimeException)t;
			}else if(t instanceof Exception){
	    		// A checked exception not declared here is rewrapped as InstantiationException
	    		// naming the frame where it was thrown.
	    		String cName =
					((Exception)t).getStackTrace()[0].getClassName();
	    		String mName =
					((Exception)t).getStackTrace()[0].getMethodName();
	    		String report =
					((Exception)t).getStackTrace()[0].toString();
	    		String s =
					cName
					+
					": the specified class object could not be "
					+
					"instantiated. The problem has been caused "
					+
					"by invoking the method: "
					+ mName
					+ " - Report: "
					+ report;
				throw new InstantiationException(s);
			}else{
				throw new InternalError("Exception signaled by runnable, but value was not an exception: "+t);
			}
		}
	}

	private Object getNewInstance(Runnable r)
			throws InaccessibleAreaException,
			       IllegalAccessException,
			       OutOfMemoryError,
			       InstantiationException{
		// Reset before running so a flag left from an earlier call cannot be mistaken for a new
		// failure.
		newInstanceCausedException_=false;
		executeInArea(r);
		checkNewInstanceException();
		Object o = newInstance_.recover();
		// The slot is cleared so the area does not keep the new object reachable.
		newInstance_.store(null);
		return o;
	}
	/**
	 * Synchronized because newType, newLength and the result slot are shared fields per area.
	 */
	public synchronized Object newArray(Class<?> type, int number)
			throws IllegalArgumentException,
			       OutOfMemoryError,
			       InaccessibleAreaException {
		if(number<0){
			throw new IllegalArgumentException("number is negative");
		}else if(type==null){
			throw new IllegalArgumentException("type is null");
		}else if(type==Void.TYPE){
			throw new IllegalArgumentException("type is Void");
		}
		newType = type;
		newLength = number;
		try{
			return getNewInstance(getArray);
		}catch(InstantiationException e){
			// Array creation has no constructor to access, so these checked exceptions are not
			// expected and become InternalError.
			Error ie = new InternalError(e.toString());
			ie.initCause(e);
			throw ie;
		}catch(IllegalAccessException e){
			Error ie = new InternalError(e.toString());
			ie.initCause(e);
			throw ie;
		}
	}	
	public synchronized Object newInstance(Class<?> type)
			throws IllegalAccessException,
			       InstantiationException{
		if(type==null){
			throw new IllegalArgumentException("type is null");
		}
		newType = type;
		return getNewInstance(getObject);
	}	
	public synchronized Object newInstance(Constructor<?> c, Object[] args)
			throws IllegalAccessException,
			       InstantiationException,
			       InvocationTargetException{
		if(c==null){
			throw new IllegalArgumentException("c is null");
		}
		// Access is checked against the caller's view before the constructor runs in the area with
		// the caller's rights bypassed.
		AccessCheck.checkAccess(
	                c,
	                c.getModifiers(),
	                c.getDeclaringClass(),
	                MemoryArea.class);
		// The caller may use c, so reflection's own check against this class must not refuse it.
		c.setAccessible(true);
		newConstructor_.store(c);
		newArgs_.store(args);
		Object r = getNewInstance(newObjectArgs);
		// Constructor and arguments are dropped afterwards so they are not kept reachable by this
		// area.
		newConstructor_.store(null);
		newArgs_.store(null);
		return r;
	}

	public long size(){
		return sizeInBytes;
	}

	static void checkForRTThread(){
		if(strictRTSJ()&&!(Thread.currentThread() instanceof RealtimeThread)){
			throw new IllegalStateException("operation requires RealtimeThread");
		}
	}

	boolean isPrimordialOrOnStack(){
		return true;
	}

	boolean isPrimordial(){
		return true;
	}

	public void executeInArea(Runnable logic)
			throws InaccessibleAreaException{
		if(logic==null){
			throw new IllegalArgumentException();
		}
		// The scope stack is emptied so enter pushes this area as the only one; the old depth is
		// restored in finally even on failure.
		int depth = resetScopeStack(0);
		try{
			enter(logic,false);
		}finally{
			resetScopeStack(depth);
		}
	}
	
	/**
	 * Keeps a reference as an int from obj2int, plus a plain Java reference only for null or heap
	 * objects, so a heap field never points directly into a scoped area.
	 */
	static class CheakyRef <T> {
		static final int _null_i_ = obj2int(null);
		int  asInt_ = _null_i_;
		T    asRef_ = null;
		
		T recover(){
			Object o = int2obj(asInt_);
			// The plain reference is a fallback when the int form does not map back to an object.
			if(o==null) o = asRef_;
			@SuppressWarnings("unchecked")
			T ret = (T)o;
			return ret;
		}
		
		void store(T t){
			asInt_ = obj2int(t);
			// For objects outside the heap, only the int form is kept.
			if(t==null || getMemoryArea(t) instanceof HeapMemory){
				asRef_ = t;
			}else asRef_ = null;
		}
	}
}
