/*
 * Defines the composite rule whose enforcer reports a pointer that reaches a modeled reallocation
 * call holding a value other than the one recorded at its allocation. The rule supplies the
 * message texts, and for each enforcer request it builds a CppDoNotModifyPtrRuleEnforcer fed with
 * the bd-pb-dnmptr.xml model.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppDoNotModifyPtrRule extends CompositeRule {
	
	public CppDoNotModifyPtrRule(String sAnalyzerId, IRuleDescription ruleDescription) 
	{
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public String getDefaultPointMessage() 
	{
		return Messages.DO_NOT_MODIFY_PTR_POINT;
	}

	@Override
	public String getDefaultCauseMessage() 
	{
		return Messages.DO_NOT_MODIFY_PTR_CAUSE;
	}

	
	@Override
	public String[] getErrorMessagePatterns() 
	{
		// The enforcer reads index 0 of this array and fills it with the printed pointer
		// expression as its only argument.
		return new String[]{Messages.DO_NOT_MODIFY_PTR_MESSAGE};
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new CppDoNotModifyPtrRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-dnmptr.xml"), params, this);
	}
}
