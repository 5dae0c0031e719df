/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.matchers;

/**
 * Base of the simple matchers. A subclass finds the masked associated object of a value (null
 * meaning no match); matching and the unmasked associated object follow from it. The listener
 * given to the constructor is told of each match through {@link #notifyMatch(Object)}.
 *
 * @param <A> type of the associated objects
 */
public abstract class AbstractSimpleMatcher<A> implements ISimpleMatcher<A> {

    private final IMatchListener<A> _listener;

    protected AbstractSimpleMatcher(IMatchListener<A> listener) {
        _listener = listener;
    }

    /**
     * @return the masked associated object of the value (see {@link UMatcher}), or null when the
     *         value does not match
     */
    public abstract Object getMaskedAssociatedObject(String sValue);

    /**
     * @return the text shown for this matcher, e.g. its patterns
     */
    protected abstract String getStringRepresentation();

    @Override
    public boolean matches(String sValue) {
        return getMaskedAssociatedObject(sValue) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public A getAssociatedObject(String sValue) {
        return (A) UMatcher.unmaskNull(getMaskedAssociatedObject(sValue));
    }

    /**
     * Passes a match to the listener.
     *
     * @param associatedObject the associated object of the matched value, may be null
     * @return what the listener makes of the match: a masked associated object, or null when it
     *         rejects the match
     */
    protected Object notifyMatch(Object associatedObject) {
        return _listener.getMatchingObject(UMatcher.maskNull(associatedObject));
    }

    @Override
    public String toString() {
        return getStringRepresentation();
    }
}
