/*
 * Chains several iterables into one, yielding every element of the first, then the second, and so
 * on, in the order given. Each iterator keeps a cursor over the iterables and the current inner
 * iterator, which hasNext moves forward.
 */
package com.ellelia.flowanalysis.common.util.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * A composite iterable that iterates on all elements in the provided iterables.
 *
 * @param <T> the type of elements in the iterator
 */
public class CompositeIterable<T> implements Iterable<T> {

    private final Collection<Iterable<T>> _iterables;

    public CompositeIterable(final Iterable<T>... iterables) {
        _iterables = Arrays.asList(iterables);
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {

            private Iterator<Iterable<T>> _iterablesIterator = _iterables.iterator();
            // Taken from the first iterable at once, so at least one iterable must be given.
            private Iterator<T> _current = _iterablesIterator.next().iterator();

            @Override
            public boolean hasNext() {
                if (_current.hasNext()) {
                    return true;
                }
                // Skips empty sources: with [], [], [7], this loop passes two empty iterators and
                // stops at the one holding 7.
                while (_iterablesIterator.hasNext()) {
                    _current = _iterablesIterator.next().iterator();
                    if (_current.hasNext()) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public T next() {
                // Never moves to the next iterable itself, so hasNext must be called first once a
                // source is used up.
                return _current.next();
            }

            @Override
            public void remove() {
                _current.remove();
            }
        };
    }
}
