/*
 * Collects, for one rule run, the double-lock violations and the mutex initialization facts that
 * CppDoubleLockRulePostProcessor later reads. processData sorts each incoming object by type into
 * one of the two holders, and merge folds another instance's holders into this one.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.leaks.ForbiddenCallInSectionRuleEnforcer;

import java.util.ArrayList;
import java.util.List;

public class CppDoubleLockRuleEnforcerData extends RuleEnforcerData<Object> {
	private List<FAViolation> violations = new ArrayList<FAViolation>();
	private ForbiddenCallInSectionRuleEnforcer.DoubleLockData doubleLockData = new ForbiddenCallInSectionRuleEnforcer.DoubleLockData();
	
	private static final long serialVersionUID = 1L;

	public CppDoubleLockRuleEnforcerData(IRulePostProcessor rulePostProcessor) {
		super(rulePostProcessor);
	}

	@Override
	public void processData(Object data) {
		if (data instanceof FAViolation) {
			violations.add((FAViolation)data);
		} else if (data instanceof ForbiddenCallInSectionRuleEnforcer.DoubleLockData) {
			doubleLockData.merge((ForbiddenCallInSectionRuleEnforcer.DoubleLockData)data);
		}
	}

	@Override
	public void merge(RuleEnforcerData<Object> other) {
		// The cast throws ClassCastException if other is any other RuleEnforcerData subclass, so
		// only instances of this class can be merged here.
		CppDoubleLockRuleEnforcerData cppDoubleLockRuleEnforcerData = (CppDoubleLockRuleEnforcerData)other;
		
		violations.addAll(cppDoubleLockRuleEnforcerData.getViolations());
		doubleLockData.merge(cppDoubleLockRuleEnforcerData.getDoubleLockData());
	}

	public List<FAViolation> getViolations() {
		return violations;
	}

	public ForbiddenCallInSectionRuleEnforcer.DoubleLockData getDoubleLockData() {
		return doubleLockData;
	}
	
}
