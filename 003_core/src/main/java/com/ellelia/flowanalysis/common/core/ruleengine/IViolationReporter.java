package com.ellelia.flowanalysis.common.core.ruleengine;

/**
 * This interface is used as a callback, when the result of flow analysis must be reported.
 * <p/>
 * The interface should be used by flow analysis core.
 */
public interface IViolationReporter {
    /**
     * This method should be called whenever the flow analysis finds violation of
     * a flow analysis rule.
     * @param found - the information about found violation.
     */
    public void reportViolation(IViolation found);
}
