/*
 * Keeps a bounded set of ids, each stamped with a time and ordered oldest first, and converts it
 * to and from a single string for storage. Once the cache holds mMaxCount entries, addId evicts
 * the entry with the smallest time. An existing entry with the same id is replaced, so its time is
 * refreshed. loadIds parses a saved string back through addId, and saveIds writes the current
 * order out. Every public method synchronizes on the cache, and nested calls such as loadIds into
 * addId reenter the same lock.
 */
package com.ss.union.gamecommon.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class IdCache {

    /**
     * This is an inner, non-static class, so code outside IdCache creates an Id through a cache
     * instance. Two Ids are equal when their id values are equal, whatever their times, and
     * hashCode agrees with that.
     */
    public class Id {
        public long time;
        public Long id;

        public boolean equals(Object object) {
            if (object instanceof Id) {
                if (object == null)
                    return super.equals(object);
                return id.equals(((Id) object).id);
            }
            return super.equals(object);
        }

        public int hashCode() {
            return id.hashCode();
        }

        /**
         * Expects "id|time", so "42|1000" sets id 42 and time 1000. A string without exactly one
         * '|' leaves both fields unchanged, and a non-numeric part throws NumberFormatException to
         * the caller.
         */
        public void parseString(String str) {
            if (str == null) {
                return;
            }

            String[] ids = str.split("\\|");
            if (ids == null || ids.length != 2) {
                return;
            }

            id = Long.valueOf(ids[0]);
            time = Long.valueOf(ids[1]);
        }

        /**
         * Produces the same "id|time" form that parseString reads.
         */
        public String toString() {
            return id + "|" + time;
        }
    }

    private static final String TAG = "IdCache";
    /**
     * This is the capacity: reaching it makes addId drop the oldest entry before a new id goes in.
     */
    private final int mMaxCount;

    /**
     * Keys and values are the same object, so the map works as a time-sorted set.
     */
    private final TreeMap<Id, Id> mIds;

    public static final int TYPE_PUSH = 0;
    public static final int TYPE_NOTIFY = 1;

    public IdCache(int maxCount) {

        mMaxCount = maxCount;

        // Ties return 0 only when the ids are equal. Equal times otherwise sort lhs first, so the
        // order follows time. The tree search follows time and not id, so lookups by id scan the
        // entries instead.
        mIds = new TreeMap<Id, Id>(new Comparator<Id>() {

            @Override
            public int compare(Id lhs, Id rhs) {
                if (lhs == null) {
                    return 1;
                } else if (rhs == null) {
                    return -1;
                } else if (lhs.equals(rhs)) {
                    return 0;
                } else {
                    if (lhs.time <= rhs.time) {
                        return -1;
                    } else
                        return 1;
                }
            }
        });
    }

    public synchronized void addId(Id id) {
        if (id != null) {
            try {
                if (Logger.debug()) {
                    Logger.d(TAG, "addId : " + id.toString());
                }

                if (Logger.debug()) {
                    Logger.d(TAG, "before removeIds");
                    saveIds();
                }

                // An id already present does not trigger eviction, because its old entry is
                // removed below and the size stays the same.
                if (mIds.size() >= mMaxCount) {
                    if (!isIdExist(id)) {
                        if (Logger.debug()) {
                            Logger.d(TAG, "removeId : " + mIds.get(mIds.firstKey()).toString());
                        }
                        // firstKey holds the smallest time, so the oldest entry goes. With a
                        // capacity of 2 holding times 10 and 20, adding a new id at time 30 leaves
                        // 20 and 30.
                        mIds.remove(mIds.firstKey());
                    }
                }

                if (isIdExist(id)) {
                    if (Logger.debug()) {
                        Logger.d(TAG, "removeId : " + getId(id).toString());
                    }
                    // Removal goes through values(), which matches with equals on the id field.
                    // Removing by key would search the tree by time, and the stored entry's time
                    // may differ from the new one's.
                    mIds.values().remove(id);
                }

                // The entry is put back with the new time, so an existing id moves to its new
                // place in the order.
                mIds.put(id, id);

                if (Logger.debug()) {
                    Logger.d(TAG, "after removeIds");
                    saveIds();
                }

                if (Logger.debug())
                {
                    Logger.d(TAG, "Ids size : " + mIds.size());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A linear scan by id, which returns the stored entry with its stored time, or null.
     */
    public synchronized Id getId(Id id) {
        if (id == null) {
            return null;
        }
        Id retid = null;
        try {
            for (Id stored : mIds.values()) {
                if (stored.equals(id)) {
                    retid = stored;
                }
            }
            if (Logger.debug()) {
                if (retid != null)
                    Logger.d(TAG, "getId : " + retid.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retid;
    }

    /**
     * containsValue checks the values with equals, so matching is by id alone.
     */
    public synchronized boolean isIdExist(Id id) {
        boolean b = false;
        if (id != null) {
            b = mIds.containsValue(id);
            if (Logger.debug()) {
                Logger.d(TAG, "isidExist : " + b);
            }
        }
        return b;
    }

    /**
     * Replaces the whole cache: the map is cleared, then each '@'-separated segment is parsed and
     * passed through addId, so the capacity and duplicate rules apply as in normal use. When
     * StringUtils.isEmpty reports the string empty, the cache is left as it is. A parse exception
     * ends the load and keeps the segments read so far.
     */
    public synchronized void loadIds(String str) {
        if (StringUtils.isEmpty(str)) {
            return;
        }

        if (Logger.debug()) {
            Logger.d(TAG, "loadIds : " + str);
        }

        try {
            mIds.clear();
            String[] strs = str.split("@");
            if (strs == null) {
                return;
            }

            for (String s : strs) {
                Id id = new Id();
                id.parseString(s);
                addId(id);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the entries oldest first as "id|time" joined by '@', for example "5|100@7|200", the
     * form loadIds reads. Returns "" for an empty cache or when building the string fails.
     */
    public synchronized String saveIds() {
        String str = "";
        try {
            StringBuilder strBuilder = new StringBuilder();
            Set<Map.Entry<Id, Id>> entries = mIds.entrySet();
            int i = 0;
            for (Map.Entry<Id, Id> entry : entries) {
                Id id = entry.getValue();

                if (id == null) {
                    continue;
                }

                // Leaves out the '@' after the last entry by comparing the counter with the entry
                // count.
                if (i != entries.size() - 1) {
                    strBuilder.append(id.toString()).append("@");
                } else {
                    strBuilder.append(id.toString());
                }
                i++;
            }
            str = strBuilder.toString();

            if (Logger.debug()) {
                Logger.d(TAG, "saveIds : " + str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
}
