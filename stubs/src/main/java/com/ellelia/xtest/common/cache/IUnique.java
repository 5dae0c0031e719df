/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.cache;

/**
 * An object whose identity for pooling and caching is given by a separate hash entity: two
 * unique objects are the same when their hash entities are equal, whatever their own equals says.
 *
 * @see UUnique
 */
public interface IUnique {

    /**
     * @return the object whose equals and hashCode stand for this object's identity
     */
    Object getHashEntity();
}
