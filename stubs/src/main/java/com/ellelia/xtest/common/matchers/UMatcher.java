/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.matchers;

/**
 * Masking of null associated objects. A matcher reports "no match" as null, so a match whose
 * associated object is null is reported with a mask object in its place.
 */
public final class UMatcher {

    /**
     * The mask of null; an enum constant keeps its identity through serialization.
     */
    private enum NullMask {
        INSTANCE;

        @Override
        public String toString() {
            return "null";
        }
    }

    private UMatcher() {
    }

    /**
     * @return the object, or the null mask for null
     */
    public static Object maskNull(Object object) {
        return object == null ? NullMask.INSTANCE : object;
    }

    /**
     * @return the object, or null for the null mask
     */
    public static Object unmaskNull(Object object) {
        return object == NullMask.INSTANCE ? null : object;
    }
}
