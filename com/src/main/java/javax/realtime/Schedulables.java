package javax.realtime;

import java.util.Vector;

/**
 * The schedulables that use one parameter object. A change of the parameters walks this set to
 * re-check feasibility and to hand new values to each schedulable.
 */
class Schedulables {

  /**
   * One lock for every change of parameters and of the feasibility set, so that the analysis
   * never sees half of a change.
   */
  static final Object schedulables_lock = new Object();

  /**
   * The members; written only while holding schedulables_lock.
   */
  final Vector<Schedulable> v = new Vector<Schedulable>();

  Schedulables() {
  }

  /**
   * Adds s once.
   */
  void add(Schedulable s) {
    // The lock is static and shared by every set, so a parameter change holding it sees no add or
    // remove on any of them.
    synchronized (schedulables_lock) {
      // The membership test runs under the same lock, so two concurrent adds of one schedulable
      // insert it once.
      if (!v.contains(s)) {
        v.addElement(s);
      }
    }
  }

  void remove(Schedulable s) {
    synchronized (schedulables_lock) {
      // Absence is not an error; only the first equal element is removed.
      v.removeElement(s);
    }
  }
}
