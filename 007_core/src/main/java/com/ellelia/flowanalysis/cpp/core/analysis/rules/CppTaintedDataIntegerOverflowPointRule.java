/*
 * Tainted integer overflow rule variant whose isReportPointOfOverflow returns true.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppTaintedDataIntegerOverflowPointRule extends AbstractCppTaintedIntegerOverflowRule
{
	public CppTaintedDataIntegerOverflowPointRule(String sAnalyzerId, IRuleDescription ruleDescription)
	{
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	protected boolean isReportPointOfOverflow()
	{
		return true;
	}
}
