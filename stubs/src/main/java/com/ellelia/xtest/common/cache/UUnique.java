/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.cache;

/**
 * Equality and hash codes that respect {@link IUnique}: unique objects are compared through their
 * hash entities, all other objects through their own equals and hashCode.
 */
public final class UUnique {

    private UUnique() {
    }

    public static boolean equals(Object first, Object second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        if (first instanceof IUnique && second instanceof IUnique) {
            return ((IUnique) first).getHashEntity().equals(((IUnique) second).getHashEntity());
        }
        return first.equals(second);
    }

    /**
     * @return 0 for null, the hash entity's hash code for an {@link IUnique}, else the object's own
     */
    public static int hashCode(Object object) {
        if (object == null) {
            return 0;
        }
        if (object instanceof IUnique) {
            return ((IUnique) object).getHashEntity().hashCode();
        }
        return object.hashCode();
    }
}
