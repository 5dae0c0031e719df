/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.matchers;

/**
 * Matches strings and gives the object associated with a matched string.
 *
 * @param <A> type of the associated objects
 */
public interface ISimpleMatcher<A> {

    /**
     * @return true if the value matches
     */
    boolean matches(String sValue);

    /**
     * @return the object associated with the matched value; null when the value does not match,
     *         but also when it matches and its associated object is null (see {@link #matches(String)})
     */
    A getAssociatedObject(String sValue);
}
