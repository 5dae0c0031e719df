/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.matchers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Matches values equal to one of its strings (case-sensitive); each string has its own
 * associated object.
 *
 * @param <A> type of the associated objects
 */
public class ExactMatcher<A> extends AbstractSimpleMatcher<A> {

    private final Map<String, A> _entities;

    /**
     * Matches the one string, with no associated object.
     */
    @SuppressWarnings("unchecked")
    public ExactMatcher(String sValue) {
        this(Collections.<String, A>singletonMap(sValue, null), IMatchListener.TRUE_LISTENER);
    }

    /**
     * @param entities the strings to match, each with its associated object
     */
    public ExactMatcher(Map<String, A> entities, IMatchListener<A> listener) {
        super(listener);
        _entities = new HashMap<String, A>(entities);
    }

    @Override
    public Object getMaskedAssociatedObject(String sValue) {
        if (!_entities.containsKey(sValue)) {
            return null;
        }
        return notifyMatch(_entities.get(sValue));
    }

    @Override
    protected String getStringRepresentation() {
        return String.join("|", _entities.keySet());
    }
}
