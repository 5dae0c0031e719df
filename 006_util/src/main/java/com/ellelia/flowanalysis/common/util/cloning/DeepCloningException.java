package com.ellelia.flowanalysis.common.util.cloning;

/**
 * A runtime exception thrown while deep cloning.
 */
public class DeepCloningException extends RuntimeException {

    private static final long serialVersionUID = -2791466995622826647L;

    /**
     * Wraps the checked exception so getClone(T) can be called without handling
     * CloneNotSupportedException.
     */
    public DeepCloningException(CloneNotSupportedException e) {
        super(e);
    }
}
