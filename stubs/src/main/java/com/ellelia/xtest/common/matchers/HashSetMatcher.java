/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.matchers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Matches values contained in its set of strings (case-sensitive); the associated object of a
 * match is the matched string itself.
 *
 * @param <T> type of the associated objects (the strings)
 */
public class HashSetMatcher<T> extends AbstractSimpleMatcher<T> {

    private final Set<String> _values;

    @SuppressWarnings("unchecked")
    public HashSetMatcher(Collection<String> values) {
        super(IMatchListener.TRUE_LISTENER);
        _values = new HashSet<String>(values);
    }

    public HashSetMatcher(String[] asValues) {
        this(Arrays.asList(asValues));
    }

    @Override
    public Object getMaskedAssociatedObject(String sValue) {
        return _values.contains(sValue) ? notifyMatch(sValue) : null;
    }

    @Override
    protected String getStringRepresentation() {
        return String.join("|", _values);
    }
}
