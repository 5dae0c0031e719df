/*
 * Composite rule that flags the unwanted calls listed in the bd-trs-thrthr.xml model through a
 * CppThreadCreatesThreadRuleEnforcer, and supplies its own point message, the shared data race
 * cause and one message pattern.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppThreadCreatesThreadRule extends CompositeRule {

	public CppThreadCreatesThreadRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new CppThreadCreatesThreadRuleEnforcer(params, this, CppCSFARuleStrategy
				.getModelStream("bd-trs-thrthr.xml"));
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.THREAD_CREATES_THREAD_POINT_MESSAGE;
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.THREAD_DATA_RACE_CAUSE;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// Only one pattern exists, so the enforcer may format only index 0.
		return new String[] {
				Messages.THREAD_CREATES_THREAD_MESSAGE
		};
	}
}
