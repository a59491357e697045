// Stands in for the VM: per-object data the VM keeps in the object header, held weakly here.
package vm;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * A map from objects, by identity and held weakly, to values; not synchronized.
 */
public final class WeakIdentityMap<V> {

	private final ReferenceQueue<Object> queue_ = new ReferenceQueue<>();
	private final Map<Object, V> map_ = new HashMap<>();

	private static final class Weak extends WeakReference<Object> {
		final int hash_;

		Weak(Object o, ReferenceQueue<Object> q) {
			super(o, q);
			hash_ = System.identityHashCode(o);
		}

		@Override
		public int hashCode() {
			return hash_;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			Object me = get();
			return me != null && other instanceof Probe && ((Probe) other).o_ == me
			       || other instanceof Weak && me != null && ((Weak) other).get() == me;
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
			return other instanceof Weak && ((Weak) other).get() == o_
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
			map_.put(p, v); // keeps the existing weak key
		} else {
			map_.put(new Weak(o, queue_), v);
		}
	}

	public V remove(Object o) {
		expunge();
		return map_.remove(new Probe(o));
	}

	/** Removes the entries whose (live) key and value match. */
	public void removeIf(BiPredicate<Object, V> test) {
		expunge();
		for (Iterator<Map.Entry<Object, V>> i = map_.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Object, V> e = i.next();
			Object key = ((Weak) e.getKey()).get();
			if (key == null || test.test(key, e.getValue())) {
				i.remove();
			}
		}
	}
}
