/*
 * Configures CppBadParamRule with the bd-pb-naninf-inf.xml model, two message patterns and the
 * shared NaN/Inf point message. It reports that the GCC pattern mode parameter is not used.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppNanInfFunctionCallReturnsInfRule extends CppBadParamRule {

	public CppNanInfFunctionCallReturnsInfRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription, CppCSFARuleStrategy.getModelStream("bd-pb-naninf-inf.xml")); //$NON-NLS-1$
	}

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.NANINF_FUNCTION_INF_MESSAGE_1, Messages.NANINF_FUNCTION_INF_MESSAGE_2 };
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.NANINF_POINT;
	}

	@Override
	protected boolean isGccPatternModeParameterUsed() {
		return false;
	}
}
