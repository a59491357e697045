package com.norrerel.jamaica.lang;

import com.norrerel.jamaica.scheduler.ThreadState;

/** Scheduling data structures.
    Instances represent a specific native Thread managed by the Jamaica kernel,
    along with all information relevant for scheduling.
 */
public class ThreadAttributes extends NativeSchedulingAttributes
{
    /** An operating system dependent integer identifying the Thread. */
    private final int nativeThreadId;

    /** If != null, the Java Thread currently bound to nativeThreadId. */ 
    private final Thread javaThread;
    /** The base Java priority of the Thread. */
    private final int baseJavaPriority;
    /** The active Java priority of the Thread. */
    private final int activeJavaPriority;
    /** The scheduling state of the Thread as defined in class ThreadState. */
    private final int state;

    /** Full constructor. */
    ThreadAttributes(int id, int priority, String name, int nativeThreadId,
                     Thread javaThread, int baseJavaPriority, 
                     int activeJavaPriority, int state)
    {
        // The id, priority and name are held by NativeSchedulingAttributes; this class adds only
        // the thread-specific fields.
        super(id, priority, name);
        this.nativeThreadId = nativeThreadId;
        this.javaThread = javaThread;
        this.baseJavaPriority = baseJavaPriority;
        this.activeJavaPriority = activeJavaPriority;
        this.state = state;
    }

    /** nativeThreadId getter. */
    public int getNativeThreadId() {return nativeThreadId;}

    /** javaThread getter. */
    public Thread getJavaThread() {return javaThread;}

    /** baseJavaPriority getter. */
    public int getBaseJavaPriority() {return baseJavaPriority;}

    /** activeJavaPriority getter. */
    public int getActiveJavaPriority()
    {return activeJavaPriority;}

    /** Append String representation of this object in terms of makeString() to builder. */
    protected void makeString(StringBuilder builder)
    {
        // Shows the native id in decimal and hex, for example 255 is printed as "255[0xff]".
        String nativeId = Integer.toString(nativeThreadId) +
                          "[0x" + Integer.toHexString(nativeThreadId) + "]";
        makeString(builder, new String[] {"nativeId"}, new Object[] {nativeId});
        builder.append(", ");
        super.makeString(builder);
        builder.append(", ");
        makeString(builder,
                   new String[]
                   {"javaName", "baseJavaPriority", "activeJavaPriority",
                    "state"},
                   new Object[]
                   {javaThread == null ? "<unused>" : javaThread.getName(),
                    Integer.valueOf(baseJavaPriority),
                    Integer.valueOf(activeJavaPriority),
                    ThreadState.threadStateToString(state)});
    }

    /** Does this object have consistent data?
     */
    public boolean isConsistent()
    {
        PriorityMap priMap = PriorityMap.getInstance();
        // This is the native priority that the active Java priority maps to, and it is the lower
        // bound for a thread bound to Java.
        int jp2NativePri =
                priMap.getSchedulingAttributes(activeJavaPriority)
                      .getNativePriority();
        int maxNativePri = priMap.getMaxNativePriority();
        // This takes the same value as maxNativePri, so the clause "nativePri > maxJavaNativePri"
        // can only be true when nativePri is above maxNativePri, and the first condition already
        // rules that out.
        int maxJavaNativePri = priMap.getMaxNativePriority();
        // The rule is: nativePri must not exceed the maximum native priority, and must be at least
        // the mapped value of activeJavaPriority, unless no Java thread is bound.
        int nativePri = getNativePriority();
        // state TERMINATED is always considered consistent
        return state == ThreadState.TERMINATED
            || nativePri <= maxNativePri
               && (nativePri >= jp2NativePri ||
                   javaThread == null && nativePri > maxJavaNativePri);
    }

    /** Throw an InternalError if isConsistent() returns false.
     */
    public void checkIfConsistent()
    {
        if (!isConsistent())
        {
            PriorityMap priMap = PriorityMap.getInstance();
            // The message lists both bounds, the mapped active priority and the maximum mapping,
            // next to this object so the violated bound can be seen.
            throw new InternalError("Expected: nativePriority >= priMap(activeJavaPriority), nativePriority <= priMap("+
                                    priMap.getMaxJavaPriority() + ")\nActual:\n" +
                                    "  " + this + "\n" +
                                    "  priMap(" + activeJavaPriority + ")==" + priMap.getSchedulingAttributes(activeJavaPriority).getNativePriority() +
                                    ", priMap(" + priMap.getMaxJavaPriority() + ")==" + priMap.getMaxNativePriority());
        }
    }

}
