/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.matchers;

/**
 * Called by a matcher when a value matched; it may replace the associated object of the match,
 * or reject the match by returning null.
 *
 * @param <A> type of the associated objects
 */
public interface IMatchListener<A> {

    /**
     * Accepts every match and keeps its associated object.
     */
    @SuppressWarnings("rawtypes")
    IMatchListener TRUE_LISTENER = new IMatchListener() {
        @Override
        public Object getMatchingObject(Object maskedAssociatedObject) {
            return maskedAssociatedObject;
        }
    };

    /**
     * @param maskedAssociatedObject the associated object of the match, masked with
     *          {@link UMatcher#maskNull(Object)} so that it is never null
     * @return the masked object the match yields, or null to reject the match
     */
    A getMatchingObject(Object maskedAssociatedObject);
}
