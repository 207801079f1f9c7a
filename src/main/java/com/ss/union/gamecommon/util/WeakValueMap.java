/*
 * WeakValueMap maps keys strongly to values held weakly. Each value is wrapped in a WeakValue that
 * remembers its key and is registered with one reference queue, and every public call except put
 * drains that queue first through poll(), removing entries whose values have been collected.
 */
package com.ss.union.gamecommon.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class WeakValueMap<K, V> {
	private final HashMap<K, WeakValue<K, V>> mMap;
	private final ReferenceQueue<V> mRefrenceQueue;

	public WeakValueMap() {
		mMap = new HashMap<K, WeakValue<K, V>>();
		mRefrenceQueue = new ReferenceQueue<V>();
	}

	private void poll() {
		WeakValue<K, V> ref;
		// Each queued reference carries its own key, which is what lets the dead entry be found
		// and removed.
		while ((ref = (WeakValue<K, V>) mRefrenceQueue.poll()) != null) {
			if (!mMap.isEmpty()) {
				mMap.remove(ref.mKey);
			}
		}
	}

	public void clear() {
		mMap.clear();
		poll();
	}

	public V get(K key) {
		poll();
		if (key == null) {
			return null;
		}
		WeakValue<K, V> v = mMap.get(key);
		// A value can be collected before its reference is queued, so this may still return null
		// for a key that is present.
		return v != null ? v.get() : null;
	}

	public boolean isEmpty() {
		poll();
		return mMap.isEmpty();
	}

	public void put(K key, V value) {
		if (key == null || value == null) {
			return;
		}
		// The old entry is removed before the queue is drained and the new wrapper is stored; null
		// keys or values are ignored.
		mMap.remove(key);
		poll();
		WeakValue<K, V> v = new WeakValue<K, V>(key, value, mRefrenceQueue);
		mMap.put(key, v);
	}

	public void remove(K key) {
		poll();
		if (key == null) {
			return;
		}
		mMap.remove(key);
	}

	public int size() {
		poll();
		return mMap.size();
	}

	static final class WeakValue<K, V> extends WeakReference<V> {
		final K mKey;

		public WeakValue(K key, V value, ReferenceQueue<V> q) {
			super(value, q);
			mKey = key;
		}
	}
}
