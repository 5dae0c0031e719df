package com.ellelia.flowanalysis.common.util;

/**
 * This class is a mutable <code>int</code> class with object equality.
 */
public class MutableInteger implements Comparable<MutableInteger> {

    private int _value;

    public MutableInteger(int value) {
        _value = value;
    }

    /**
     * @return the value
     */
    public int getValue() {
        return _value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(int value) {
        _value = value;
    }

    /**
     * <code>_value++</code>
     */
    public void increment() {
        _value++;
    }

    /**
     * <code>_value--</code>
     */
    public void decrement() {
    	_value--;
    }

    /**
     * This consideres only _value as equality factor.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
    	// Equality and hash depend on the mutable value, so changing an instance held in a hash
    	// set or map key breaks lookups.
    	return o instanceof MutableInteger && ((MutableInteger)o)._value == _value;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
    	return _value;
    }

	@Override
    public int compareTo(MutableInteger o) {
	    // Subtraction can overflow for values of opposite sign and large magnitude, e.g.
	    // Integer.MIN_VALUE against 1, giving the wrong sign.
	    return _value - o._value;
    }
}
