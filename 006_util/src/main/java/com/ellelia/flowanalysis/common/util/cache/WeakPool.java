package com.ellelia.flowanalysis.common.util.cache;

import com.ellelia.xtest.common.cache.UUnique;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A WeakPool stores objects in weak-references in a hash-map.
 * Objects which are not used are garbage collected and removed from the pool.
 * <p>
 *  It prevents multiple instances of equal objects being stored in memory and can hold any type of object.
 *  </p>
 * @param <T> type of stored objects
 */
public final class WeakPool<T> {
    /**
     * Bucket array whose length is always a power of two (16, doubled on resize), which indexFor
     * relies on.
     */
    private Entry<T>[] _aEntries        = null;
    private int        _size            = 0;
    private int        _threshold       = 0;
    private final float   _loadFactor;
    private ReferenceQueue<T>  _queue           = null;


    // Sets default capacity and default load factor
    private static final int DEFAULT_INITIAL_CAPACITY = 16;
    private static final int MAXIMUM_CAPACITY         = 1<<30;
    private static final float DEFAULT_LOAD_FACTOR     = 0.75f;

    /**
     * Constructs an empty pool with the default capacity and the default
     * load factor.
     *
     */
    public WeakPool() {
        _loadFactor = DEFAULT_LOAD_FACTOR;
        clear();
    }

    /**
     * Clears the data and the queue
     */
    public void clear() {
        // clear out ref queue.  We don't need to expunge entries
        // since table is getting cleared.
        _size = 0;
        _queue = new ReferenceQueue<>();
        _threshold = DEFAULT_INITIAL_CAPACITY;
        _aEntries = new Entry[DEFAULT_INITIAL_CAPACITY];
    }

    /**
     * Adds the object to the pool. If the objects equivalent is already
     * stored then an instance of the stored object is returned
     * otherwise the key is added and then returned.
     * @param key   key to return or add
     * @return      key in the list
     */
    public T add(final T key) {
        if (key == null) {
            return null;
        }
        // UUnique supplies both hash and equality, so equal keys must give equal UUnique hash
        // codes for the lookup to find them.
        int h = WeakPool.hash(UUnique.hashCode(key));
        Entry<T>[] aEntries = getEntries();
        int i = indexFor(h, aEntries.length);

        // Entries whose referent was already collected give o == null here and are skipped.
        for (Entry<T> e = aEntries[i]; e != null; e = e._next) {
            if (h == e._hash) {
                T o = e.get();
                if (UUnique.equals(key, o)) {
                    return o;
                }
            }
        }

        // The new entry is linked at the head of the bucket chain.
        aEntries[i] = new Entry<>(key, _queue, h, aEntries[i]);

        // Example: at the initial threshold of 16, the 16th entry triggers a resize from 16 to 32
        // buckets.
        if (++_size >= _threshold) {
            resize(aEntries.length * 2);
        }

        return key;
    }

    /**
     * @return  list of entries without stale entries
     */
    private Entry<T>[] getEntries() {
        expungeStaleEntries();
        return _aEntries;
    }

    /**
     * Resize to given length.
     */
    private void resize(final int newCapacity) {
        // Stale entries are expunged first so the size check below counts only live keys.
        Entry<T>[] aOldEntries = getEntries();
        int oldCapacity = aOldEntries.length;
        // The table cannot double past 1<<30, so the threshold is raised to Integer.MAX_VALUE to
        // stop any further resize attempts.
        if (oldCapacity == MAXIMUM_CAPACITY) {
          _threshold = Integer.MAX_VALUE;
          return;
        }

        Entry<T>[] aNewEntries = new Entry[newCapacity];
        transfer(aOldEntries, aNewEntries);
        _aEntries = aNewEntries;

        // If ignoring null elements and processing ref queue caused massive
        // shrinkage, then restore old table.  This should be rare, but avoids
        // unbounded expansion of garbage-filled tables.
        if (_size >= _threshold / 2) {
          _threshold = (int)(newCapacity * _loadFactor);
        } else {
          expungeStaleEntries();
          transfer(aNewEntries, aOldEntries);
          _aEntries = aOldEntries;
        }
    }

    /**
    * Transfers all entries from src to dest tables
    */
    private void transfer(final Entry<T>[] aSrc, final Entry<T>[] aDest) {
        int destLength = aDest.length;
        for (int j = 0; j < aSrc.length; ++j) {

            Entry<T> e = aSrc[j];
            // The source slot is cleared while moving, so the same entry is never linked into both
            // tables.
            aSrc[j] = null;

            Entry<T> next;
            for (; e != null; e = next) {
                next = e._next;
                Object key = e.get();

                // Collected keys are dropped here and _size is reduced to match.
                if (key == null) {
                    e._next = null;  // Help GC
                    _size--;
                } else {
                    int i = indexFor(e._hash, destLength);
                    e._next = aDest[i];
                    aDest[i] = e;
                }
            }
        }
    }

    /**
     * Expunges stale entries from the table.
     */
    private void expungeStaleEntries() {
        Reference<? extends T> r;
        // Each polled reference is an Entry queued after its key was collected; it is unlinked
        // from its bucket by identity.
        while ( (r = _queue.poll()) != null) {
            Entry<T> e = (Entry<T>) r;
            int h = e._hash;
            // The bucket is found from the stored hash, which stays valid after the referent is
            // gone.
            int i = indexFor(h, _aEntries.length);

            Entry<T> prev = _aEntries[i];
            Entry<T> next;
            for (Entry<T> p = prev; p != null;) {
                next = p._next;
                if (p == e) {
                    if (prev == e)
                        _aEntries[i] = next;
                    else
                        prev._next = next;
                    e._next = null;  // Help GC
                    _size--;
                    break;
                }
                prev = p;
                p = next;
            }
        }
    }

    /**
     * Returns index for hash code h.
     */
    private static int indexFor(int h, int length) {
        // Same as h mod length only because length is a power of two; for example h=37 with length
        // 16 gives 5.
        return h & (length-1);
    }

    /**
     * Applies a supplemental hash function to a given hashCode, which
     * defends against poor quality hash functions.  This is critical
     * because this pool uses power-of-two length hash tables, that
     * otherwise encounter collisions for hashCodes that do not differ
     * in lower bits.
     */
    private static int hash(final int h) {
        int hFinal = h;

        // Folds high bits into the low bits, which indexFor uses, so hashes that differ only in
        // high bits still spread across buckets.
        hFinal ^= hFinal >>> 20 ^ hFinal >>> 12;
        return hFinal ^ hFinal >>> 7 ^ hFinal >>> 4;
    }

    /**
     * The entries used as value for this class.
     */
    private static class Entry<T> extends WeakReference<T> {
        /**
         * Value storing hash.
         */
        private final int _hash;

        /**
         * Next Entry.
         */
        private Entry<T> _next;

        /**
         * Create the entry with given values.
         * @param key    key to add
         * @param queue  reference queue of stale objects
         * @param hash   hashcode of key
         * @param next   the next entry
         */
        Entry(final T key, final ReferenceQueue<T> queue, final int hash, final Entry<T> next) {
            super(key, queue);
            _hash  = hash;
            _next   = next;
        }
    }
}
