/*
 * Collects the violation lists produced per path-beginning element by enforcer runs, through
 * processData, and combines results of other instances through merge. Both use putAll, so a later
 * list for the same element replaces the earlier one instead of being appended. Both methods are
 * synchronized on this object, and the report flag for constant conditions is fixed at
 * construction.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlwaysSameValueRuleEnforcerData extends RuleEnforcerData<AlwaysSameValueRuleEnforcerData.Data> {
    private static final long serialVersionUID = 2454795513137309572L;
    /**
     * LinkedHashMap keeps elements in the order they were first added, which fixes the order of
     * getViolations.
     */
    private Map<IPathElement , List<ViolationData>> _violations = new LinkedHashMap<IPathElement , List<ViolationData>>();
    private final boolean _reportOnConstantConditions;

    public AlwaysSameValueRuleEnforcerData(IRulePostProcessor rulePostProcessor, boolean reportOnConstantConditions) {
        super(rulePostProcessor);
        _reportOnConstantConditions = reportOnConstantConditions;
    }

    @Override
    public synchronized void processData(Data data) {
        // Data always carries a single element, so this adds or replaces one entry.
        _violations.putAll(data._violations);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized void merge(RuleEnforcerData<Data> other) {
        // The other data must be of this class or the cast throws ClassCastException.
        AlwaysSameValueRuleEnforcerData otherData = (AlwaysSameValueRuleEnforcerData)other;
        _violations.putAll(otherData._violations);
    }

    public Map<IPathElement, List<ViolationData>> getViolations() {
        // Returns the live map, so callers see and can change this object's contents.
        return _violations;
    }

    public boolean reportOnConstantConditions() {
        return _reportOnConstantConditions;
    }

    public static class Data implements Serializable {
        private static final long serialVersionUID = -8570824589548819311L;

        /**
         * Holds exactly one entry, set in the constructor.
         */
        private Map<IPathElement, List<ViolationData>> _violations = new HashMap<IPathElement, List<ViolationData>>();

        public Data(IPathElement element, List<ViolationData> violations) {
            _violations.put(element, violations);
        }
    }

    /**
     * Passed to AlwaysSameValueUtil.getMessage in the enforcer, and its violation is set only if
     * validation returns one.
     */
    public static class ViolationData implements Serializable {
        private static final long serialVersionUID = 961168859877912435L;
        private FAViolation _violation;
        private String _sVariable;
        private String _sEvaluation;
        private boolean _constantValue = false;

        public FAViolation getViolation() {
            return _violation;
        }

        public void setViolation(FAViolation violation) {
            _violation = violation;
        }

        public String getVariable() {
            return _sVariable;
        }

        public void setVariable(String sVariable) {
            _sVariable = sVariable;
        }

        public String getEvaluation() {
            return _sEvaluation;
        }

        public void setEvaluation(String sEvaluation) {
            _sEvaluation = sEvaluation;
        }

        public boolean isConstantValue() {
            return _constantValue;
        }

        public void setConstantValue(boolean constantValue) {
            _constantValue = constantValue;
        }

    }
}
