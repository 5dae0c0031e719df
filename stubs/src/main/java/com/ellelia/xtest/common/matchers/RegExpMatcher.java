/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.matchers;

import java.util.regex.Pattern;

/**
 * Matches values that a Java regular expression matches as a whole. The expression is given
 * without the "regex:" prefix of the model patterns.
 *
 * @param <A> type of the associated object
 */
public class RegExpMatcher<A> extends AbstractSimpleMatcher<A> {

    private final Pattern _pattern;
    private final A _associatedObject;

    /**
     * Matches with no associated object.
     */
    public RegExpMatcher(String sRegex, boolean bCaseSensitive, IMatchListener<A> listener) {
        this(sRegex, null, bCaseSensitive, listener);
    }

    /**
     * @param associatedObject the object associated with every matched value
     */
    public RegExpMatcher(String sRegex, A associatedObject, boolean bCaseSensitive, IMatchListener<A> listener) {
        super(listener);
        _pattern = Pattern.compile(sRegex, bCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        _associatedObject = associatedObject;
    }

    @Override
    public Object getMaskedAssociatedObject(String sValue) {
        if (sValue == null || !_pattern.matcher(sValue).matches()) {
            return null;
        }
        return notifyMatch(_associatedObject);
    }

    @Override
    protected String getStringRepresentation() {
        return "regex:" + _pattern.pattern();
    }
}
