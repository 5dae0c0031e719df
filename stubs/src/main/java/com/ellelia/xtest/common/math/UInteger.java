/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.math;

/**
 * Integer helpers.
 */
public final class UInteger {

    public static final Integer ZERO = Integer.valueOf(0);

    private UInteger() {
    }

    /**
     * @return the boxed value, shared for small values (see {@link Integer#valueOf(int)})
     */
    public static Integer get(int iValue) {
        return Integer.valueOf(iValue);
    }

    public static int compare(int i1, int i2) {
        return Integer.compare(i1, i2);
    }

    /**
     * Lenient parsing: surrounding white space is ignored, and null or text that is not a decimal
     * integer gives 0.
     */
    public static int parseInt(String sValue) {
        if (sValue == null) {
            return 0;
        }
        try {
            return Integer.parseInt(sValue.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
