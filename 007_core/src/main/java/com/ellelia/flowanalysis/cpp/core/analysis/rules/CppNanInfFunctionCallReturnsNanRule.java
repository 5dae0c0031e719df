/*
 * Configures CppBadParamRule with the bd-pb-naninf-nan.xml model, two message patterns and the
 * shared NaN/Inf point message. It reports that the GCC pattern mode parameter is not used.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppNanInfFunctionCallReturnsNanRule extends CppBadParamRule {

	public CppNanInfFunctionCallReturnsNanRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription, CppCSFARuleStrategy.getModelStream("bd-pb-naninf-nan.xml")); //$NON-NLS-1$
	}

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.NANINF_FUNCTION_NAN_MESSAGE_1, Messages.NANINF_FUNCTION_NAN_MESSAGE_2 };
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
