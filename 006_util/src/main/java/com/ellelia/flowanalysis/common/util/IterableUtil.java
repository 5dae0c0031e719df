/*
 * Wraps an iterator over subtype V as an Iterator of supertype T, forwarding hasNext, next and
 * remove to it, so no elements are copied.
 */
package com.ellelia.flowanalysis.common.util;

import java.util.Iterator;

/**
 * Utilities for iterables and iterators.
 */
public class IterableUtil {
    public static class IteratorAdapter<T, V extends T> implements Iterator<T> {
        private final Iterator<V> _origIterator;

        public IteratorAdapter(Iterator<V> origIterator) {
            _origIterator = origIterator;
        }

        @Override
        public boolean hasNext() {
            return _origIterator.hasNext();
        }

        @Override
        public T next() {
            return _origIterator.next();
        }

        @Override
        public void remove() {
            _origIterator.remove();
        }
    }
}
