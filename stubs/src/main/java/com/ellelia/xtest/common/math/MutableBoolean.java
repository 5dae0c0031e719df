/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.math;

/**
 * A boolean holder that anonymous classes and visitors can update.
 */
public final class MutableBoolean {

    private boolean _bValue;

    public MutableBoolean(boolean bValue) {
        _bValue = bValue;
    }

    public boolean getValue() {
        return _bValue;
    }

    public void setValue(boolean bValue) {
        _bValue = bValue;
    }

    /**
     * Sets the value to (value AND bOther).
     */
    public void and(boolean bOther) {
        _bValue = _bValue && bOther;
    }

    /**
     * Sets the value to (value OR bOther).
     */
    public void or(boolean bOther) {
        _bValue = _bValue || bOther;
    }

    @Override
    public String toString() {
        return String.valueOf(_bValue);
    }
}
