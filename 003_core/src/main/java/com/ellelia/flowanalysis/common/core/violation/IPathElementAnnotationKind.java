package com.ellelia.flowanalysis.common.core.violation;

/**
 * Kinds of path element annotations.
 */
public interface IPathElementAnnotationKind {

    /** Information kind. */
    String INFO = "info";

    /** Ultimate cause kind. */
    String CAUSE = "cause";

    /** Separate violation start point. */
    String POINT = "point";

    /** Tracked variable value. */
    String TRACKED_VAR = "var";

    /** Exception thrown out of the method. */
    String THROWN_EXCEPTION = "except";

    /** Comment. */
    String COMMENT = "comment";

    /** Condition evaluation. */
    String CONDITION_EVALUATION = "condEval";

    /** Value evaluation. */
    String VALUE_EVALUATION = "valEval";

}
