/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.matchers;

/**
 * Matches no value.
 */
@SuppressWarnings("rawtypes")
public final class FalseMatcher extends AbstractSimpleMatcher {

    public static final FalseMatcher INSTANCE = new FalseMatcher();

    @SuppressWarnings("unchecked")
    private FalseMatcher() {
        super(IMatchListener.TRUE_LISTENER);
    }

    @Override
    public Object getMaskedAssociatedObject(String sValue) {
        return null;
    }

    @Override
    protected String getStringRepresentation() {
        return "";
    }
}
