package com.ellelia.flowanalysis.common.core.matcher;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;

/**
 * Selects l-values, such as variables, fields or array elements, by a caller-defined test.
 */
public interface ILValueMatcher {
    /**
     * Returns true if the provided l-value matches.
     * @param lvalue l-value to be tested.
     * @return true if the provided l-value matches.
     */
    boolean match( ILValue lvalue );
}
