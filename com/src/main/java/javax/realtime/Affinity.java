package javax.realtime;

import java.util.BitSet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A set of processors a thread may run on. The processors available to the VM are numbered
 * 0..n-1, n being the number of processors the runtime reports. The set given to each thread is
 * kept here; a thread that was given none has the default set of Java threads, all available
 * processors.
 */
public final class Affinity {

  private final BitSet processors_;

  /**
   * Weak keys drop the entry of a thread that is no longer reachable. WeakHashMap is not
   * synchronized, so every access locks the map.
   */
  private static final Map<Thread, Affinity> _threadAffinities_ = new WeakHashMap<Thread, Affinity>();

  private Affinity(BitSet processors) {
    // Copied, so later changes to the caller's BitSet do not alter this affinity.
    processors_ = (BitSet) processors.clone();
  }

  /**
   * An affinity for the processors set in bitSet.
   *
   * @throws IllegalArgumentException if bitSet is null or empty.
   */
  public static Affinity generate(BitSet bitSet) {
    if (bitSet == null || bitSet.isEmpty()) {
      throw new IllegalArgumentException("an affinity needs at least one processor");
    }
    return new Affinity(bitSet);
  }

  /**
   * The processors available to the VM.
   */
  public static BitSet getAvailableProcessors() {
    BitSet all = new BitSet();
    // Bits 0..n-1, for example {0, 1, 2, 3} for 4 processors.
    all.set(0, Runtime.getRuntime().availableProcessors());
    return all;
  }

  /**
   * The default affinity of Java threads: every available processor.
   */
  public static Affinity getJavaThreadDefaultAffinity() {
    return new Affinity(getAvailableProcessors());
  }

  /**
   * A copy of the processors of this set.
   */
  public BitSet getBitSet() {
    return (BitSet) processors_.clone();
  }

  /**
   * The affinity thread was given, or the default.
   */
  public static Affinity get(Thread thread) {
    synchronized (_threadAffinities_) {
      Affinity affinity = _threadAffinities_.get(thread);
      // The default is built anew on each call, so it follows the processor count the runtime
      // reports now.
      return affinity != null ? affinity : getJavaThreadDefaultAffinity();
    }
  }

  /**
   * Binds thread to the processors of set.
   *
   * @throws ProcessorAffinityException if set names a processor that is not available.
   * @throws NullPointerException if set or thread is null.
   */
  public static void set(Affinity set, Thread thread) throws ProcessorAffinityException {
    if (thread == null) {
      throw new NullPointerException("thread");
    }
    BitSet outside = set.getBitSet();
    // What is left names processors that are not available: {1, 5} with 4 processors leaves {5}.
    outside.andNot(getAvailableProcessors());
    if (!outside.isEmpty()) {
      throw new ProcessorAffinityException("processors " + outside + " are not available, only "
                                           + getAvailableProcessors());
    }
    synchronized (_threadAffinities_) {
      _threadAffinities_.put(thread, set);
    }
  }
}
