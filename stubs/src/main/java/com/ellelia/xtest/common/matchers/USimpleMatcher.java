/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.matchers;

import java.util.Map;

/**
 * Factory of simple matchers.
 */
public final class USimpleMatcher {

    private USimpleMatcher() {
    }

    /**
     * @param entities the strings to match exactly, each with its associated object
     */
    public static <A> AbstractSimpleMatcher<A> createExactMatcher(Map<String, A> entities, IMatchListener<A> listener) {
        return new ExactMatcher<A>(entities, listener);
    }

    /**
     * @param prefixes the prefixes to match, each with its associated object
     */
    public static <A> AbstractSimpleMatcher<A> createStartsWithMatcher(Map<String, A> prefixes, IMatchListener<A> listener) {
        return new StartsWithMatcher<A>(prefixes, listener);
    }
}
