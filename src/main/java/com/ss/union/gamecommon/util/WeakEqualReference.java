/*
 * WeakEqualReference is a weak reference that compares by its referent's equals and keeps the
 * referent's hash code from construction, so the hash stays stable after the referent is
 * collected.
 */
package com.ss.union.gamecommon.util;

import java.lang.ref.WeakReference;

public class WeakEqualReference<T> extends WeakReference<T> {
	
	int hash;

	public WeakEqualReference(T referent) {
		super(referent);
		// A null referent hashes to 0.
		hash = referent != null ? referent.hashCode() : 0;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o instanceof WeakEqualReference) {
			WeakEqualReference<?> r = (WeakEqualReference<?>) o;

			T t = super.get();
			Object ro = r.get();

			if (t != null) {
				ret = t.equals(ro);
			} else {
				// Once this referent is cleared, it equals only another reference whose referent
				// is also cleared.
				ret = t == ro;
			}
		}
		return ret;
	}

	@Override
	public int hashCode() {
		return hash;
	}


}
