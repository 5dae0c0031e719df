/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.matchers;

/**
 * Matches values that any of its matchers matches; the first matcher (in the given order) that
 * matches gives the associated object.
 *
 * @param <A> type of the associated objects
 */
public class CompositeOrSimpleMatcher<A> extends AbstractSimpleMatcher<A> {

    private final ISimpleMatcher<A>[] _matchers;

    @SuppressWarnings("unchecked")
    public CompositeOrSimpleMatcher(ISimpleMatcher<A>[] matchers) {
        super(IMatchListener.TRUE_LISTENER);
        _matchers = matchers.clone();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Object getMaskedAssociatedObject(String sValue) {
        for (ISimpleMatcher<A> matcher : _matchers) {
            if (matcher instanceof AbstractSimpleMatcher) {
                Object masked = ((AbstractSimpleMatcher) matcher).getMaskedAssociatedObject(sValue);
                if (masked != null) {
                    return masked;
                }
            } else if (matcher.matches(sValue)) {
                return UMatcher.maskNull(matcher.getAssociatedObject(sValue));
            }
        }
        return null;
    }

    @Override
    protected String getStringRepresentation() {
        StringBuilder sb = new StringBuilder();
        for (ISimpleMatcher<A> matcher : _matchers) {
            if (sb.length() > 0) {
                sb.append(" or ");
            }
            sb.append(matcher);
        }
        return sb.toString();
    }
}
