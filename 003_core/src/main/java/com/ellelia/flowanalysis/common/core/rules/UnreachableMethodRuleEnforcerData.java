/*
 * Collects the possible unreachable-method violations and the additionally used methods sent by
 * UnreachableMethodRuleEnforcer, merges partial results, and returns only violations whose method
 * was never reported as used.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UnreachableMethodRuleEnforcerData extends RuleEnforcerData<Object> {

    private static final long serialVersionUID = -5036392481077581464L;

    /**
     * Keyed by method, so a later violation for the same method replaces the earlier one.
     */
    private Map<IModelMethod, FAViolation> _possibleViolations = new HashMap<IModelMethod, FAViolation>();

    private Set<IModelMethod> _additionallyUsedMethods = new HashSet<IModelMethod>();

    public UnreachableMethodRuleEnforcerData(IRulePostProcessor postProcessor) {
        super(postProcessor);
    }

    @Override
    public void processData(Object data) {
        if (data instanceof UnreachableMethodRuleEnforcer.ViolationData) {
            UnreachableMethodRuleEnforcer.ViolationData violationData = (UnreachableMethodRuleEnforcer.ViolationData) data;
            _possibleViolations.put(violationData.getMethod(), violationData.getViolation());
        } else if (data instanceof IModelMethod) {
            _additionallyUsedMethods.add((IModelMethod) data);
        }
    }
    
    @Override
    public void merge(RuleEnforcerData<Object> other) {
        // Fails with ClassCastException for a different data type; for the same method, the other
        // object's violation wins, and used methods are united.
        UnreachableMethodRuleEnforcerData data = (UnreachableMethodRuleEnforcerData) other;
        _possibleViolations.putAll(data._possibleViolations);
        _additionallyUsedMethods.addAll(data._additionallyUsedMethods);
    }

    /**
     * Filtering happens here, so a used-method report that arrives after the violation, or through
     * merge, still removes it; result order follows the HashMap.
     */
    public List<FAViolation> getViolations() {
        List<FAViolation> result = new ArrayList<FAViolation>();
        for (Map.Entry<IModelMethod, FAViolation> entry : _possibleViolations.entrySet()) {
            if (!_additionallyUsedMethods.contains(entry.getKey())) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

}
