/*
 * String constants for the status of one simulated path, the values listed for the pathStatus key;
 * each value equals its constant's name, so readers of the output compare against these exact
 * texts.
 */
package com.ellelia.flowanalysis.common.precondition.io;

public interface IPathStatus {

    public static final String NOT_FINISHED = "NOT_FINISHED"; //$NON-NLS-1$

    public static final String FINISHED = "FINISHED"; //$NON-NLS-1$

    public static final String CANCELLED = "CANCELLED"; //$NON-NLS-1$

    public static final String EXCEPTION_THROWN = "EXCEPTION_THROWN"; //$NON-NLS-1$

    public static final String INVALID_CAST = "INVALID_CAST"; //$NON-NLS-1$

    public static final String DIVISION_BY_ZERO = "DIVISION_BY_ZERO"; //$NON-NLS-1$

    public static final String NULL_POINTER_DEREFERENCE = "NULL_POINTER_DEREFERENCE"; //$NON-NLS-1$
}
