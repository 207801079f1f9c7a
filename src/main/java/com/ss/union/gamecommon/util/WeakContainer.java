package com.ss.union.gamecommon.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

/**
 * A set of weakly held elements, keyed by equals/hashCode. An element disappears once it is
 * garbage collected. Null is never stored.
 */
public class WeakContainer<E> implements Iterable<E> {

    private final WeakHashMap<E, Object> mMap = new WeakHashMap<E, Object>();

    /**
     * One shared placeholder value; only the keys carry meaning.
     */
    private final Object mValue = new Object();

    public WeakContainer() {
    }

    /**
     * Adds the specified object to this container.
     *
     * @param object the object to add.
     */
    public void add(E object) {
        if (object == null) {
            // null is not stored; size() only lets the map drop cleared entries
            mMap.size();
            return;
        }
        mMap.put(object, mValue);
    }

    public void clear() {
        mMap.clear();
    }

    public boolean contains(E object) {
        return mMap.containsKey(object);
    }

    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        // Iteration runs over a snapshot list. The elements stay strongly reachable while
        // iterating, and add or remove calls made during iteration do not affect the loop.
        List<E> list = new ArrayList<E>(mMap.size());
        for (E object : mMap.keySet()) {
            if (object != null) {
                list.add(object);
            }
        }
        return list.iterator();
    }

    /**
     * Removes the specified object from this container.
     *
     * @param object the object to remove.
     */
    public void remove(E object) {
        if (object == null) {
            // null is not stored; size() only lets the map drop cleared entries
            mMap.size();
            return;
        }
        mMap.remove(object);
    }

    public int size() {
        return mMap.size();
    }
}
