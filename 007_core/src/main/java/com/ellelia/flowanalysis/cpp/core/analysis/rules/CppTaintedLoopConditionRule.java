/*
 * Wires the C++ tainted loop condition check into the analyzer. It gives each analysis run a
 * TaintedDataLoopConditionRuleEnforcer, built from the matchers bundle for the given parameters,
 * and it picks the message pattern that violations are formatted with.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataLoopConditionRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppTaintedLoopConditionRule extends CppTaintedDataRule {

	public CppTaintedLoopConditionRule(String sAnalyzerId, IRuleDescription description) {
		super(sAnalyzerId, description, false);
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new TaintedDataLoopConditionRuleEnforcer(getMatchersBundle(params), params, this);
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// A global property keyed by this rule's id chooses between the legacy C++ message and the
		// shared security message pattern. Either way the array holds exactly one pattern, so
		// index 0 is the only valid one.
		if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId())) {
			return new String[] {
					Messages.TAINTED_LOOP_MESSAGE
			};
		} else {
			return new String[] {
					com.ellelia.flowanalysis.common.language.models.security.Messages.TaintedDataLoopRule_MessagePattern
			};
		}
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.TAINTED_LOOP_POINT;
	}
}
