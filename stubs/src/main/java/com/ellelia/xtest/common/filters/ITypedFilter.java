/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.filters;

/**
 * Decides which objects of a type are accepted.
 */
public interface ITypedFilter<T> {

    boolean accepts(T object);
}
