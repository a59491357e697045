package javax.realtime;

import java.util.Vector;

import com.norrerel.jamaica.lang.ProcessingGroupParametersAccessor;
import com.norrerel.jamaica.lang.ProcessingGroupParametersExtension;

/**
 * A processing group: schedulables that share one budget of cost per period. The threads in the
 * group are kept in the group's hidden extension, which com.norrerel.jamaica.lang reaches through
 * the ProcessingGroupParametersAccessor installed by this class.
 */
public class ProcessingGroupParameters implements Cloneable {

  static {
    // Runs once, at class initialization, so any code that already holds a group instance finds
    // the accessor installed.
    ProcessingGroupParametersAccessor.setPGPAccessor(new Accessor());
  }

  private HighResolutionTime start;

  private RelativeTime period;

  private RelativeTime cost;

  private RelativeTime deadline;

  private AsyncEventHandler overrunHandler;

  private AsyncEventHandler missHandler;

  /**
   * The extension keeping the threads of this group.
   */
  private final Extension extension_ = new Extension(this);

  /**
   * @param start   time of the first period; null means when the group is first used.
   * @param period  length of each period, greater than zero.
   * @param cost    processing time the group may use per period, null for zero.
   * @param deadline the group's deadline in each period, null for the period.
   *
   * @throws IllegalArgumentException if start is a negative relative time, period is null or
   * not greater than zero, cost is negative, or deadline is not greater than zero or above the
   * period.
   */
  public ProcessingGroupParameters(HighResolutionTime start, RelativeTime period,
                                   RelativeTime cost, RelativeTime deadline,
                                   AsyncEventHandler overrunHandler,
                                   AsyncEventHandler missHandler) {
    if (start != null && start.isNegativeRelativeTime()) {
      throw new IllegalArgumentException("start is negative " + start);
    }
    if (period == null || !period.isGreaterZero()) {
      throw new IllegalArgumentException("period must not be null and must be > zero: " + period);
    }
    if (cost != null && cost.isNegativeRelativeTime()) {
      throw new IllegalArgumentException("cost must not be negative: " + cost);
    }
    // The deadline may equal the period; only a longer one is rejected.
    if (deadline != null && (!deadline.isGreaterZero() || deadline.compareTo(period) > 0)) {
      throw new IllegalArgumentException("deadline must be > zero and <= period: " + deadline);
    }
    this.start = start;
    this.period = period;
    // After construction cost is never null.
    this.cost = cost == null ? new RelativeTime() : cost;
    // The default deadline is a new object with the period's value, not the period object itself.
    this.deadline = deadline == null ? new RelativeTime(period) : deadline;
    this.overrunHandler = overrunHandler;
    this.missHandler = missHandler;
  }

  /**
   * The hidden accessor: it hands out the extension of each group.
   */
  private static final class Accessor extends ProcessingGroupParametersAccessor {
    public ProcessingGroupParametersExtension getPGPExtension(ProcessingGroupParameters pgp) {
      return pgp.extension_;
    }
  }

  /**
   * The threads of one group.
   */
  private static final class Extension extends ProcessingGroupParametersExtension {

    private final ProcessingGroupParameters pgp_;

    private final Vector<Thread> threads_ = new Vector<Thread>();

    Extension(ProcessingGroupParameters pgp) {
      pgp_ = pgp;
    }

    public ProcessingGroupParameters getProcessingGroupParameters() {
      return pgp_;
    }

    /**
     * Adds t once.
     */
    public void addThread(Thread t) {
      synchronized (threads_) {
        // The contains check and the add share one lock, so two callers adding the same thread
        // cannot both pass the check.
        if (!threads_.contains(t)) {
          threads_.addElement(t);
        }
      }
    }

    /**
     * @return whether t was in the group.
     */
    public boolean removeThread(Thread t) {
      // Vector methods lock the Vector itself, the same lock addThread takes. A thread is stored
      // at most once, so one removal clears it.
      return threads_.removeElement(t);
    }
  }
}
