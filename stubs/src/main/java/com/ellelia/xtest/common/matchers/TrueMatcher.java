/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.matchers;

/**
 * Matches every value, with no associated object.
 */
@SuppressWarnings("rawtypes")
public final class TrueMatcher extends AbstractSimpleMatcher {

    public static final TrueMatcher INSTANCE = new TrueMatcher();

    @SuppressWarnings("unchecked")
    private TrueMatcher() {
        super(IMatchListener.TRUE_LISTENER);
    }

    @Override
    public Object getMaskedAssociatedObject(String sValue) {
        return UMatcher.maskNull(null);
    }

    @Override
    protected String getStringRepresentation() {
        return "*";
    }
}
