// Stands in for the VM: per-object data the VM keeps in the object header, held weakly here.
package vm;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A map from objects, by identity and held weakly, to values; not synchronized. An entry goes
 * only once its object is gone for good, after its finalizer ran (the VM still knows an object
 * while it is being finalized).
 */
public final class WeakIdentityMap<V> {

	private final ReferenceQueue<Object> queue_ = new ReferenceQueue<>();
	private final Map<Object, V> map_ = new HashMap<>();

	private static final class Key extends PhantomReference<Object> {
		final int hash_;

		Key(Object o, ReferenceQueue<Object> q) {
			super(o, q);
			hash_ = System.identityHashCode(o);
		}

		@Override
		public int hashCode() {
			return hash_;
		}

		@Override
		public boolean equals(Object other) {
			return this == other || other instanceof Probe && refersTo(((Probe) other).o_);
		}
	}

	private static final class Probe {
		final Object o_;

		Probe(Object o) {
			o_ = o;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(o_);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Key && ((Key) other).refersTo(o_)
			       || other instanceof Probe && ((Probe) other).o_ == o_;
		}
	}

	private void expunge() {
		for (Object r; (r = queue_.poll()) != null;) {
			map_.remove(r);
		}
	}

	public V get(Object o) {
		expunge();
		return map_.get(new Probe(o));
	}

	public boolean containsKey(Object o) {
		expunge();
		return map_.containsKey(new Probe(o));
	}

	public void put(Object o, V v) {
		expunge();
		Probe p = new Probe(o);
		if (map_.containsKey(p)) {
			map_.put(p, v); // keeps the existing key
		} else {
			map_.put(new Key(o, queue_), v);
		}
	}

	public V remove(Object o) {
		expunge();
		return map_.remove(new Probe(o));
	}

	/** Removes the entries whose value matches. */
	public void removeIf(Predicate<V> test) {
		expunge();
		for (Iterator<V> i = map_.values().iterator(); i.hasNext();) {
			if (test.test(i.next())) {
				i.remove();
			}
		}
	}
}
