/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.matchers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Matches values that start with one of its prefixes (case-sensitive). When several prefixes fit,
 * the longest one gives the associated object.
 *
 * @param <A> type of the associated objects
 */
public class StartsWithMatcher<A> extends AbstractSimpleMatcher<A> {

    private final Map<String, A> _prefixes;

    /**
     * Matches values starting with the prefix, with no associated object.
     */
    @SuppressWarnings("unchecked")
    public StartsWithMatcher(String sPrefix) {
        this(Collections.<String, A>singletonMap(sPrefix, null), IMatchListener.TRUE_LISTENER);
    }

    /**
     * @param prefixes the prefixes to match, each with its associated object
     */
    public StartsWithMatcher(Map<String, A> prefixes, IMatchListener<A> listener) {
        super(listener);
        _prefixes = new HashMap<String, A>(prefixes);
    }

    @Override
    public Object getMaskedAssociatedObject(String sValue) {
        if (sValue == null) {
            return null;
        }
        String sBest = null;
        for (String sPrefix : _prefixes.keySet()) {
            if (sValue.startsWith(sPrefix) && (sBest == null || sPrefix.length() > sBest.length())) {
                sBest = sPrefix;
            }
        }
        return sBest == null ? null : notifyMatch(_prefixes.get(sBest));
    }

    @Override
    protected String getStringRepresentation() {
        StringBuilder sb = new StringBuilder();
        for (String sPrefix : _prefixes.keySet()) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(sPrefix).append('*');
        }
        return sb.toString();
    }
}
