/*
 * Defines the string-size rule as a variant of ArrayOverflowRule with its own five messages and
 * two extra boolean parameters. Its enforcer is built from the string-size API model and the array
 * model. Its violations are presented through a fixed provider built over their important points.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.rule.ArrayOverflowRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.NewCppSizeStringRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppSizeStringRule extends ArrayOverflowRule
{
	public CppSizeStringRule(final String sAnalyzerId, final IRuleDescription ruleDescription)
	{
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public String[] getErrorMessagePatterns()
	{
		// Indexes 0 to 4 return SIZESTR_MESSAGE_0 to SIZESTR_MESSAGE_4 in that order; reordering
		// the array changes which text each index yields.
		return new String[] { Messages.SIZESTR_MESSAGE_0, Messages.SIZESTR_MESSAGE_1, Messages.SIZESTR_MESSAGE_2, Messages.SIZESTR_MESSAGE_3,
			Messages.SIZESTR_MESSAGE_4 };
	}

	public String getDefaultCauseMessage()
	{
		// The path start point message serves as the cause message, while SIZESTR_POINT below
		// labels the violation point.
		return Messages.PathStart_POINT;
	}

	public String getDefaultPointMessage()
	{
		return Messages.SIZESTR_POINT;
	}

	@Override
	protected ParameterizableMap getRuleParametersMap()
	{
		final ParameterizableMap parametersMap = super.getRuleParametersMap();
		// Adds the two boolean options from the test configuration on top of the inherited
		// array-overflow parameters.
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, parametersMap,
			"reportOnSafeUsagesOfZeroTerminatedString"); //$NON-NLS-1$
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, parametersMap,
			"violateOnArrayAccessInsideStructure"); //$NON-NLS-1$
		return parametersMap;
	}

	public IRuleEnforcer getEnforcer(final ParameterizableMap params)
	{
		// The string-size API model is passed first and the array model second. The anonymous
		// subclass replaces only the presentation provider, building it from the violation's
		// important points with null as its third argument.
		return new NewCppSizeStringRuleEnforcer(CppCSFARuleStrategy.getModelStream("api-strsize.xml"),
				CppCSFARuleStrategy.getModelStream("bd-pb-array.xml"), params, this)
		{
			@Override
			public IPresentationProvider getPresentationProvider(final IViolation violation)
			{
				return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null);
			}
		};
	}
}
