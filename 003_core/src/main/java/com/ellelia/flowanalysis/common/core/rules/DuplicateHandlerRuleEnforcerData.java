/*
 * Gathers a rule's violations unfiltered into one list, which DuplicateHandler later reads as the
 * raw input for removing duplicates. Adding and merging are synchronized on this instance.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;

import java.util.ArrayList;
import java.util.List;

public class DuplicateHandlerRuleEnforcerData extends RuleEnforcerData<FAViolation> {
    private static final long serialVersionUID = -8551007222213079988L;

    private final List<FAViolation> _rawViolations = new ArrayList<FAViolation>();

    public DuplicateHandlerRuleEnforcerData(IRulePostProcessor rulePostProcessor) {
        super(rulePostProcessor);
    }

    /**
     * Returns the live list itself, so callers see later additions and can change it.
     */
    public List<FAViolation> getRawViolations() {
        return _rawViolations;
    }

    @Override
    public synchronized void processData(FAViolation violation) {
        _rawViolations.add(violation);
    }

    @Override
    public synchronized void merge(RuleEnforcerData<FAViolation> other) {
        // The other data must also be a DuplicateHandlerRuleEnforcerData, or the cast throws
        // ClassCastException.
        _rawViolations.addAll(((DuplicateHandlerRuleEnforcerData)other).getRawViolations());
    }
}
