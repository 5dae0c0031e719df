/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.containers;

import java.io.Serializable;
import java.util.Objects;

/**
 * An immutable pair of two values; two pairs are equal when both of their values are equal.
 */
public class Pair<F, S> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final F _first;
    private final S _second;

    public Pair(F first, S second) {
        _first = first;
        _second = second;
    }

    public F getFirst() {
        return _first;
    }

    public S getSecond() {
        return _second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(_first, other._first) && Objects.equals(_second, other._second);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(_first) + Objects.hashCode(_second);
    }

    @Override
    public String toString() {
        return "(" + _first + ", " + _second + ')';
    }
}
