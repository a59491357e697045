package javax.realtime;

import com.norrerel.jamaica.lang.JamaicaSharedSecrets;
import com.norrerel.jamaica.lang.LowLevelRTSJ;

import java.io.PrintWriter;
import java.io.Writer;

/**
* Base class of scoped memory areas.
*/
public abstract class ScopedMemory extends MemoryArea {

    /**
     * Sentinel that ends the per-area finalize list; nextFinalizeNode treats reaching it as an
     * empty list, so a fresh area starts with no pending finalizers.
     */
    final static private FinalizeNode _lastFinalizeNode_ = new FinalizeNode();

    /**
     * Portal object, set by setPortal.
     */
    private CheakyRef<Object> portal_ = new CheakyRef<>();

    //-----------------------------------------------------------------------
    // constructors
    //-----------------------------------------------------------------------

    /**
     * Create a new scoped memory area of the given size.
     */
    public ScopedMemory(long size) {
        this(size, null);
    }

    /**
     * Same as above but with the given logic.
     */
    public ScopedMemory(long size, Runnable logic) {
        super(size, logic);
        // The finalize list must start at the sentinel, never at 0, because nextFinalizeNode stops
        // only at null or the sentinel.
        finalize = obj2int(_lastFinalizeNode_);
    }

    protected ScopedMemory(long size, long backingStoreSize, Runnable logic) {
        super(size, backingStoreSize, logic, true);
        finalize = obj2int(_lastFinalizeNode_);
    }

    /**
     * Same as above except use the size estimated by the given {@link
     * SizeEstimator}.
     */
    public ScopedMemory(SizeEstimator estimate) {
        this(estimate, null);
    }

    /**
     * Same as above but with the given logic.
     */
    public ScopedMemory(SizeEstimator estimate, Runnable logic) {
        this(getEstimate(estimate), logic);
    }

    /**
     * True while no one uses this area and its contents have been cleared.
     */
    boolean cleared = true;

    //-----------------------------------------------------------------------
    // enter methods
    //-----------------------------------------------------------------------

    synchronized void clearIfRefCountIsZero() {
        // getReferenceCount also counts live threads allocated here, so the area is not cleared
        // while such a thread runs.
        if (getReferenceCount() == 0) {
            if (!cleared) {
                // Parent and portal are dropped before the memory is cleared, so no reference into
                // freed or outer storage survives a reuse.
                parent_.store(null);
                portal_.store(null);
                clearMemoryArea(this);
                cleared = true;
            }
            // Wakes joinInternal waiters whenever the count reaches zero, even if the area was
            // already cleared.
            notifyAll();
        }
    }

    /**
     * Enter this memory area and execute the logic of this area.
     *
     * @exception ScopedCycleException Indicates that invocation of this
     *             method would result in a cycle in the scope stack.
     */
    public void enter() throws ScopedCycleException {
        super.enter();
    }

    /**
     * Enter this memory area and execute logic.run().
     *
     * @exception ScopedCycleException Indicates that invocation of this
     *             method would result in a cycle in the scope stack.
     */
    public void enter(Runnable logic) throws ScopedCycleException {
        enterInternal(logic);
    }

    /**
     * Ordering matters: a stale area is cleared first, then the parent is bound and the count
     * raised, and the finally always releases that count even if the logic throws.
     */
    void enterInternal(Runnable logic) throws ScopedCycleException {
        checkForRTThread();
        // Reclaims an area left idle by finished allocated threads before it is bound again, so
        // its cleared flag is current.
        clearIfRefCountIsZero();
        enter_synchronized();
        try {
            super.enterInternal(logic);
        }
        finally {
            decReferenceCount(false);
        }
    }

    /**
     * Binds this scope to its parent when it is free, checks the parent
     * otherwise, and increments the reference count.
     */
    synchronized void enter_synchronized() {
        // Parent defaults to the current allocation context; the loop below replaces it with the
        // innermost scoped area on the stack, if any.
        MemoryArea caller = LowLevelRTSJ.getMemoryArea();
        //Find closes scope in parent stack of new scope
        int i;
        // Walks from the top of the stack (depth-1) downward and stops below index 0 or at the
        // first ScopedMemory found.
        for (i=getMemoryAreaStackDepth()-1;
             i>=0 && !(getOuterMemoryArea(i) instanceof ScopedMemory);) {
            --i;
        }
        if (i>=0) {
            caller=getOuterMemoryArea(i);
        }

        /* Check to see if this scope is in use and if so, check if it can be
           entered again */
        if (cleared) {
            /* Scope if free, update it's references to parent memory */
            cleared = false;
            // Single-parent rule: the first entrant fixes the parent, and every later entrant must
            // come from that same parent, or ScopedCycleException is thrown.
            parent_.store(caller);
            if (caller instanceof ScopedMemory) {
                scopeStackIndex = caller.scopeStackIndex + 1;
            }
            else {
                // A non-scoped parent (heap or immortal) puts this area at index 2, so nested
                // scopes count up from there, for example 2, 3, 4.
                scopeStackIndex = MIN_SCOPESTACK_INDEX;
            }
            // An area may only be assigned references from its own index or below;
            // maxAssignableScopeStackIndex starts at its own index.
            maxAssignableScopeStackIndex = scopeStackIndex;
        }
        else if (parent_.recover() != caller) {
            /* Scoped is being used and current thread cannot enter it */
            throw new ScopedCycleException();
        }
        // Taken while holding the lock so that binding the parent and counting the entrant cannot
        // be interleaved with a clear.
        incReferenceCount(false);
    }

    //-----------------------------------------------------------------------
    // scope stack maintenance
    //-----------------------------------------------------------------------

    //########################################
    //########## Scope Stack Cache ###########
    //########################################

    /**
     * A List of RealtimeThreads which were allocated from this ScopedMemory.
     */
    CheakyRef<RealtimeThread> threadsAllocatedInThisScope_ = new CheakyRef<>();

    /**
     * Head of a doubly linked list threaded through RealtimeThread.nextInScope and prevInScope;
     * null means the list is empty.
     */
    private RealtimeThread threadsAllocatedInThisScope() {
        return threadsAllocatedInThisScope_.recover();
    }

    /**
     * Pushes rt at the head; rt must not already be in any such list, or the links become corrupt.
     */
    synchronized void addThread( RealtimeThread rt ) {
        RealtimeThread firstThread = threadsAllocatedInThisScope();
        if (firstThread!=null) {
            firstThread.prevInScope = rt;
        }
        rt.nextInScope = firstThread;
        rt.prevInScope = null;
        threadsAllocatedInThisScope_.store(rt);
    }

    /**
     * Unlinks rt; when rt is the head, the head moves to its successor, and rt's links are reset
     * to null.
     */
    synchronized void removeThread( RealtimeThread rt ) {
        if (rt.nextInScope!=null) {
            rt.nextInScope.prevInScope = rt.prevInScope;
        }
        if (rt.prevInScope!=null) {
            rt.prevInScope.nextInScope = rt.nextInScope;
        }
        else /* == null */ {
            threadsAllocatedInThisScope_.store(rt.nextInScope);
        }
        rt.nextInScope = null;
        rt.prevInScope = null;
    }

    /**
     * Return true iff this is on the memory area stack of the current
     * thread.
     */
    boolean isPrimordialOrOnStack() {
        //Find element in parent stack of new scope
        for (int i=getMemoryAreaStackDepth()-1;i>=0;--i) {
            if (getOuterMemoryArea(i) == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overridden where an area counts as primordial; for scoped areas this is always false.
     */
    boolean isPrimordial() {
        return false;
    }

    //########################################
    //############ Finalizer #################
    //########################################

    /* Does nothing if at least one object is being finalized on this. */
    private synchronized void runFinalizers() {
        // Runs pending finalizers only while the count is zero; the count is raised during each
        // call so a finalizer that enters or leaves cannot clear the area.
        JamaicaSharedSecrets.JamaicaObject jjo =
            JamaicaSharedSecrets.getSharedSecrets().getJamaicaObject();
        while (true) {
            FinalizeNode fn = nextFinalizeNode();
            if (fn == null) {
                break;
            }
            try {
                // With the count above zero, nested calls to nextFinalizeNode return null, so
                // finalizers never run reentrantly.
                referenceCount++;
                jjo.runFinalize(fn.object);
            }
            catch ( Throwable t ) {
                /* Ignore. Even if Throwable is OOME we just stop
                   the call to finalize */
            }
            finally {
                referenceCount--;
            }
        }
    }

    /* Returns null or first finalize node. If non-null, sets finalize to
       next one. If null, leaves finalize as it is. */
    private synchronized FinalizeNode nextFinalizeNode() {
        FinalizeNode nxt = null;
        if (referenceCount == 0) {
            nxt = (FinalizeNode)int2obj(finalize);
            // Advances the head only on a real node, so finalize always points at the sentinel or
            // at a pending node.
            if (nxt != null && nxt != _lastFinalizeNode_) {
                finalize = obj2int(nxt.next);
            }
            else {
                nxt = null;
            }
        }
        return nxt;
    }

    //-----------------------------------------------------------------------
    // memory area 1.1
    //-----------------------------------------------------------------------

    public long getMaximumSize() {
        // The scope size is fixed, so the maximum equals the current size.
        return size();
    }

    //-----------------------------------------------------------------------
    // portals
    //-----------------------------------------------------------------------

    /**
     * Extracts the portal object associated with this scoped memory.
     *
     * @exception IllegalAssignmentError Indicates that the portal object is
     *            not in a memory area on the caller's scope stack.
     * @exception MemoryAccessError Indicates that the portal object is in
     *            heap and the caller is a NoHeapRealtimeThread.
     * @return a reference to the portal object associated with this
     *            scoped memory if any.
     */
    public synchronized Object getPortal()
        throws MemoryAccessError, IllegalAssignmentError {
        Object portal = portal_.recover();
        if (portal != null) {
            MemoryArea portalMemory = getMemoryArea(portal);
            // The portal may only be returned when its area is visible from the caller; otherwise
            // the caller could keep a reference that outlives its scope.
            if (!portalMemory.isPrimordialOrOnStack()) {
                throw new IllegalAssignmentError(
                    "Portal cannot be stored in callers frame");
            }

            /*
             * If this is called by a NoHeapRealtimeThread we have to check
             * that the portal object is not allocated in heap.
             */
            if (strictRTSJ() &&
                (Thread.currentThread() instanceof NoHeapRealtimeThread)) {
                // Checked only under strict RTSJ, because a heap portal may have been set by a
                // heap-capable thread.
                if (portalMemory == HeapMemory.instance()) {
                    throw new MemoryAccessError(
                        "Portal object is in heap and current thread is " +
                        "NoHeapRealtimeThread");
                }
            }
        }
        return portal;
    }

    /**
     * Set the portal object associated with this scoped memory. The portal
     * object must be allocated in this scoped memory or in one of its
     * outer areas. A null argument is ignored.
     *
     * @param p the portal object to associate with this scoped memory.
     */
    public synchronized void setPortal(Object p) {
        if (p != null) {
            /*
             * Note we cannot check whether current thread is NoHeapRTThread.
             * The thread with which setPortal was called might enter the
             * memory area later as NoHeapRTThread.
             * In getPortal, the caller will have to check whether the portal
             * is in heap.
             */
            if (!isPrimordialOrOnStack()) {
                throw new InaccessibleAreaException(
                    "this is not on scope stack");
            }
            MemoryArea ma = getMemoryArea(p);
            // Primordial areas are always acceptable; otherwise the object's area must be this
            // area or a scoped ancestor, reached through getParent.
            if (!ma.isPrimordial()) {
                ScopedMemory cur = this;
                // getParent returns null at a non-scoped parent, which ends the walk with cur ==
                // null and ma != cur.
                while (ma != cur && cur instanceof ScopedMemory) {
                    cur = cur.getParent();
                }
                if (ma != cur) {
                    throw new IllegalAssignmentError(
                          "object cannot be stored in this scoped memory");
                }
            }
            portal_.store(p);
        }
    }


    //-----------------------------------------------------------------------
    // reference count
    //-----------------------------------------------------------------------

    /**
     * Reference count. 0 means, that no one is currently running in this.
     */
    private volatile int referenceCount = 0;

    /**
     * Returns the reference count of this scoped memory. If it is zero but
     * a thread allocated in this scope is still alive, 1 is returned.
     *
     * @return the number of accesses currently active for the scoped memory.
     */
    public synchronized int getReferenceCount() {
        // A zero count with a live thread allocated here is reported as 1; dead threads are pruned
        // from the list while checking.
        int cnt = referenceCount;
        if (cnt==0) {
            for (RealtimeThread rt = threadsAllocatedInThisScope(); rt!=null; ) {
                if (rt.isAlive()) {
                    cnt = 1;
                    break;
                }
                removeThread(rt);
                rt = threadsAllocatedInThisScope();
            }
        }
        return cnt;
    }

    /**
     * Increment reference count. If withParent is true also call
     * parent.incReferenceCount(true).
     */
    synchronized void incReferenceCount(boolean withParent) {
        if (withParent) {
            // The parent is counted first, so an ancestor never reaches zero while a child is
            // held.
            parent_.recover().incReferenceCount(true);
        }
        ++referenceCount;
    }

    /**
     * Decrement reference count. Run finalizers on this if needed.
     * If withParent is true also call parent.decReferenceCount(true).
     */
    synchronized void decReferenceCount(boolean withParent) {
        // The order matters: finalizers run while the memory is intact, and the parent is read
        // before clearIfRefCountIsZero resets parent_ to null.
        --referenceCount;
        runFinalizers();
        MemoryArea p = parent_.recover();
        clearIfRefCountIsZero();
        if (withParent) {
            p.decReferenceCount(true);
        }
    }

    //-----------------------------------------------------------------------
    // misc
    //-----------------------------------------------------------------------

    /**
     * This is a helper routine that returns the parent scoped memory area
     * for a given scoped memory area.
     *
     * @returns the parent of this scoped memory. If the parent isn't scoped
     *          memory it is null.
     */
    public ScopedMemory getParent() {
        MemoryArea lparent = parent_.recover();
        // Heap or immortal parents, and an unbound area, give null.
        return (lparent instanceof ScopedMemory ? (ScopedMemory)lparent : null);
    }



    /**
     * Identifies this scoped area by its index.
     */
    public String toString() {
        return "Scoped memory # "+index;
    }

    /**
     * Joins every allocated thread in turn, until time if it is not null; the count lets the
     * caller notice threads added while it was joining.
     */
    private int joinThreads(HighResolutionTime time) throws InterruptedException {
        int i = 0;
        RealtimeThread rt = threadsAllocatedInThisScope();
        while (rt != null) {
            if (time == null) {
                rt.join();
            }
            else synchronized (rt) {
                // Waits on the thread as join does; a thread that ends notifies its waiters.
                while (rt.isAlive() && !RealtimeThread.waitFor(rt, Clock.getRealtimeClock(), time));
            }
            rt = rt.nextInScope;
            ++i;
        }
        return i;
    }

    private int numThreads() {
        int i = 0;
        RealtimeThread rt = threadsAllocatedInThisScope();
        while (rt != null) {
            rt = rt.nextInScope;
            ++i;
        }
        return i;
    }

    private boolean joinInternal(HighResolutionTime time, boolean enter)
        throws InterruptedException {
        boolean finished = false;
        if (time instanceof RelativeTime && !time.isNegativeRelativeTime()) {
            // Fixed once, so that joining the threads and waiting for the count share one deadline;
            // a negative time is still refused by the wait.
            time = Clock.getRealtimeClock().getTime().add((RelativeTime) time);
        }
        // Repeats until a full join pass sees the same number of threads as the list now holds, so
        // later additions are also joined.
        while (!finished) {
            int threads = joinThreads(time);
	    synchronized (this) {
                finished = (threads == numThreads());
                if (finished) {
                    // Clears the area when its last user was an allocated thread that has ended.
                    clearIfRefCountIsZero();
                    if (getReferenceCount() > 0) {
                        if (time == null) {
                            // Woken by notifyAll in clearIfRefCountIsZero; with no timeout, this
                            // waits until woken.
                            wait();
                        } else if (RealtimeThread.waitFor(
                                this, Clock.getRealtimeClock(), time) && enter) {
                            // Timed out: the caller enters anyway, without a count held for it.
                            return false;
                        }
                    }
                    /* May have waited for join -> some thread might have
                     * started to enter. */
                    if (enter) {
                        if (getReferenceCount() == 0) {
                            // The count is raised under the lock so that no other thread can clear
                            // or rebind the area between the join and the enter.
                            incReferenceCount(false);
                        } else {
                            // Another thread entered during the wait, so the whole join starts
                            // again.
                            finished = false;
                        }
                    }
                }
            }
        }
        return enter;
    }

    /**
     * Suspends the caller until all threads have left the scope or until
     * time runs out.
     *
     * @exception java.lang.InterruptedException Indicates that the caller was
     *            interrupted while it was suspended waiting for the current
     *            scope to be vacated.
     * @exception IllegalArgumentException if time is null
     */
    public void join(HighResolutionTime time) throws InterruptedException {
        if (time == null) {
            throw new IllegalArgumentException("time is null");
        }
        joinInternal(time, false);
    }

    /**
     * Suspends the caller until all threads have left the scope.
     *
     * @exception java.lang.InterruptedException Indicates that the caller was
     *            interrupted while it was suspended waiting for the current
     *            scope to be vacated.
     */
    public void join() throws InterruptedException {
        joinInternal(null, false);
    }

    /**
     * Suspends the caller until the scope has been vacated then enter the
     * scope. This will not necessarily make it the next after this to enter
     * the scope as there is no queue for this.
     *
     * @exception java.lang.InterruptedException Indicates that the caller was
     *            interrupted while it was suspended waiting for the current
     *            scope to be vacated.
     */
    public void joinAndEnter() throws InterruptedException {
        // Passes the area's own logic; unlike the overload with a time, a null logic is not
        // rejected here.
        joinAndEnterInternal(logic, null);
    }

    /**
     * Same as above but with a timeout.
     */
    public void joinAndEnter(HighResolutionTime time)
        throws InterruptedException {
        joinAndEnter(logic, time);
    }

    /**
     * Suspends the caller until the scope has been vacated then enter the
     * scope This will not necessarily make it the next after this to enter
     * the scope as there is no queue for this.
     *
     * @exception java.lang.InterruptedException Indicates that the
     *            caller was interrupted while it was suspended waiting for
     *            the current scope to be vacated.
     */
    public void joinAndEnter(Runnable logic) throws InterruptedException {
        joinAndEnterInternal(logic, null);
    }

    /**
     * Same as above but with a timeout.
     *
     * @exception java.lang.InterruptedException Indicates that the
     *            caller was interrupted while it was suspended waiting for
     *            the current scope to be vacated.
     * @exception IllegalArgumentException if time is null or logic is null
     */
    public void joinAndEnter(Runnable logic, HighResolutionTime time)
        throws InterruptedException {
        if (logic == null) {
            throw new IllegalArgumentException("logic is null");
        }
        if (time == null) {
            throw new IllegalArgumentException("time is null");
        }
        joinAndEnterInternal(logic, time);
    }

    private void joinAndEnterInternal(Runnable logic, HighResolutionTime time)
        throws InterruptedException {
        boolean held = joinInternal(time, true);
        try {
            enterInternal(logic);
        }
        finally {
            // Releases the extra count taken by joinInternal, if it holds one, after the entry has
            // taken and released its own, even when the entry throws.
            if (held) decReferenceCount(false);
        }
    }


    /**
     * Change the current allocation context to this and
     * executes the run() method of logic.<p>
     *
     * @exception InaccessibleAreaException if this is not on the
     *            caller's scope stack.
     */
    public void executeInArea(Runnable logic)
        throws InaccessibleAreaException {
        if (logic == null) {
            throw new IllegalArgumentException();
        }
        //Find this memory in caller thread's scope stack.
        int i;
        // Pre-decrement checks depth-1 down to 0; if it is not found, i ends at -1.
        for (i=getMemoryAreaStackDepth();--i>=0;) {
            if (getOuterMemoryArea(i) == this) {
                break;
            }
        }
        if (i<0) {//not in stack
            throw new InaccessibleAreaException();
        }
        // Truncates the scope stack to this area for the duration of run, then restores the
        // earlier stack even if run throws.
        int oldScopeStackIndex = resetScopeStack(i+1);
        try {
            logic.run();
        }
        finally {
            resetScopeStack(oldScopeStackIndex);
        }
    }

    Throwable getPropagatableException(Throwable t, MemoryArea caller)
        throws OutOfMemoryError,
               ExceptionInInitializerError {

        // A throwable allocated inside this scope would dangle once the scope is left, so it is
        // replaced by a ThrowBoundaryError built in the caller's area.
        if (getMemoryArea(t) == this) {
            ConvertToThrowBoundaryError convert =
                new ConvertToThrowBoundaryError(t);
            caller.executeInArea(convert);
            t = convert.newThrowable;
        }
        return t;
    }

    /**
     * Needed to convert a Throwable allocated in a new scope to something
     * prior to it's creation.
     */
    private class ConvertToThrowBoundaryError implements Runnable {

        public Throwable oldThrowable;
        public Throwable newThrowable;

        public ConvertToThrowBoundaryError(Throwable t) {
            oldThrowable = t;
            newThrowable = null;
        }

        public void run() {
            try {
                // Heap access is allowed for a moment so that printStackTrace can work; the
                // previous state is restored in the finally.
                boolean prevState =
                    LowLevelRTSJ.setIsNoHeapThread(false);
                String stacktrace;
                try {
                    stacktrace = getStackTrace(oldThrowable);
                }
                catch ( Throwable t2 ) {
                    stacktrace = "CREATION OF STACK TRACE OF "+
                        "CAUSING EXCEPTION FAILED (MAYBE INNER MEMORY "+
                        "AREA IS TOO SMALL)";
                }
                finally {
                    LowLevelRTSJ.setIsNoHeapThread(prevState);
                }
                newThrowable = new ThrowBoundaryError(stacktrace);
            }
            catch ( Throwable tt ) {
                /* Some Throwable occurred during this conversion; it is
                 * passed on instead. */
                newThrowable = tt;
            }
        }

    }

    private String getStackTrace(Throwable t) {
        if (t instanceof ThrowBoundaryError) {
            // The message of a nested boundary error may live in an inner scope, so it is copied
            // when needed.
            return copyScopedString(t.getMessage());
        }
        try {
            StringBuffer sb = new StringBuffer();
            t.printStackTrace(new StringBufferPrintWriter(sb));
            return sb.toString();
        }
        catch ( MemoryAccessError mae ) {
            return t.getClass().getName() + ": STACK TRACE FOR NOHEAP THREAD "+
                "NOT AVAILABLE. USE -strictRTSJ=false or JAMAICAVM_STRICTRTSJ "+
                "= 0 TO OBTAIN DETAILED STACK TRACE.";
        }
    }

    private String copyScopedString(String s) {
        // Lower index means an outer or equal area, so the string can be referenced from the
        // current area without copying.
        if (getMemoryArea(s).scopeStackIndex <=
            LowLevelRTSJ.getMemoryArea().scopeStackIndex) {
            return s;
        }
        int i;
        // Keeps at most one trailing newline: "a\n\n\n" becomes "a\n". A one-character string is
        // left whole.
        for (i=s.length(); i>1;) {
            if ((s.charAt(i-1)=='\n')&&(s.charAt(i-2)=='\n')) {
                --i;
            }
            else {
                break;
            }
        }
        char[] ca = new char[i];
        for (int j=0; j<i; ++j) {
            ca[j] = s.charAt(j);
        }
        return new String(ca);
    }

    //-----------------------------------------------------------------------
    // misc
    //-----------------------------------------------------------------------

    private static class StringBufferPrintWriter extends PrintWriter {

        StringBuffer sb_;

        StringBufferPrintWriter(StringBuffer sb) {
            // Every output goes to sb_ through the overrides below, so the underlying Writer only
            // discards.
            super(new Writer() {
                    public void close() {
                    }
                    public void flush() {
                    }
                    public void write(char[] a, int off, int len) {
                    }
                });
            sb_ = sb;
        }

        public boolean checkError() {
            return false;
        }

        protected void setError() {
        }

        public void close() {
        }

        public void flush() {
        }

        public void print(boolean c) {
            sb_.append(c);
        }

        public void print(int c) {
            sb_.append(c);
        }

        public void print(long c) {
            sb_.append(c);
        }

        public void print(float c) {
            sb_.append(c);
        }

        public void print(double c) {
            sb_.append(c);
        }

        public void print(char c) {
            sb_.append(c);
        }

        public void print(Object c) {
            sb_.append(c);
        }

        public void print(String s) {
            sb_.append(s);
        }

        public void print(char[] s) {
            sb_.append(s);
        }

        public void println() {
            print("\n");
        }

        public void println(boolean b) {
            print(b);
            println();
        }

        public void println(int b) {
            print(b);
            println();
        }

        public void println(long b) {
            print(b);
            println();
        }

        public void println(float b) {
            print(b);
            println();
        }

        public void println(double b) {
            print(b);
            println();
        }

        public void println(Object b) {
            print(b);
            println();
        }

        public void println(char b) {
            print(b);
            println();
        }

        public void println(char[] b) {
            print(b);
            println();
        }

        /**
         * Byte and single-int writes are dropped; printStackTrace writes only through print and
         * println.
         */
        public void write(int a) {
        }

        public void write( byte[] b, int off, int len ) {
        }

        public void write( String s ) {
            print(s);
        }
    }
}
