/*
 * Defines the composite rule that flags passing an empty container's iterators to dangerous
 * methods. getEnforcer pairs the "bd-co-empcon.xml" model with
 * CppDoNotPassEmptyContainerRuleEnforcer. This class supplies the texts that enforcer formats, and
 * duplicate violations are post-processed by point message.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules.iterators;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.cpp.core.analysis.rules.CppCSFARuleStrategy;
import com.ellelia.flowanalysis.cpp.core.analysis.rules.Messages;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppDoNotPassEmptyContainerRule extends CompositeRule {
	
	public CppDoNotPassEmptyContainerRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// Each call opens a new model stream, which the enforcer constructor reads to build its
		// matchers.
		return new CppDoNotPassEmptyContainerRuleEnforcer(params, this, CppCSFARuleStrategy.getModelStream("bd-co-empcon.xml")) {
		};
	}
	
	public String getDefaultCauseMessage() {
		return Messages.EMPCON_CAUSE;
	}
	

	public String getDefaultPointMessage() {
		return Messages.EMPCON_POINT;
	}
	
	@Override
	public String[] getErrorMessagePatterns() {
		// The enforcer reads index 0 and formats it with the dangerous expression's text and the
		// called method's name.
		return new String[]{Messages.EMPCON_MESSAGE};
	}
	
	@Override
	public DuplicateHandler getRulePostProcessor() {
		// Duplicate reports are resolved by comparing their point messages.
		return DuplicateHandler.POINT_MESSAGE;
	}
}
