/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.math;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Number helpers.
 */
public final class UMath {

    private UMath() {
    }

    /**
     * @return true if the number is zero, whatever its Number class; false for null
     */
    public static boolean isZero(Number number) {
        if (number == null) {
            return false;
        }
        if (number instanceof BigInteger) {
            return ((BigInteger) number).signum() == 0;
        }
        if (number instanceof BigDecimal) {
            return ((BigDecimal) number).signum() == 0;
        }
        if (number instanceof Double || number instanceof Float) {
            return number.doubleValue() == 0.0;
        }
        return number.longValue() == 0L;
    }

    public static int compareTo(int i1, int i2) {
        return Integer.compare(i1, i2);
    }
}
