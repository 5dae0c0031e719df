/*
 * Carries the post-processor for the signal handler rule. Its data hooks do nothing, so it never
 * collects or combines findings itself.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;

public class CppSignalHandlerRuleEnforcerData extends RuleEnforcerData<Object> {

	/**
	 * Fixed serialization id for this serializable subclass.
	 */
	private static final long serialVersionUID = 2354330196831782556L;

	public CppSignalHandlerRuleEnforcerData(IRulePostProcessor rulePostProcessor) {
		super(rulePostProcessor);
	}

	@Override
	public void processData(Object data) {
		// data is never processed locally
	}

	@Override
	public void merge(RuleEnforcerData<Object> data) {
		// data is never merged together
	}

}
