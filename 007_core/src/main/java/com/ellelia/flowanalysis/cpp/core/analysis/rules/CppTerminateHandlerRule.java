/*
 * Rule for terminate handlers: it creates a CppTerminateHandlerRuleEnforcer for the "terminate"
 * handler type and builds its default cause by inserting the terminate handler name into the
 * generic handler cause pattern.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractHandlerRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppTerminateHandlerRule extends AbstractHandlerRule {

	public CppTerminateHandlerRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}
	
	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// The same name constant goes to the enforcer and into the cause message, so both name the
		// handler the same way.
		return new CppTerminateHandlerRuleEnforcer(params, this, "terminate", 
				Messages.TERMINATE_HANDLER_NAME);
	}
	
	@Override
	public String getDefaultCauseMessage() {
		return UFormat.format(Messages.CAUSE_MESSAGE_HANDLER, new Object[]{
				Messages.TERMINATE_HANDLER_NAME
		});
	}
}
