/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over no elements; the one shared instance serves every element type.
 */
@SuppressWarnings("rawtypes")
public final class EmptyIterator implements Iterator {

    public static final EmptyIterator INSTANCE = new EmptyIterator();

    private EmptyIterator() {
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        throw new NoSuchElementException();
    }
}
