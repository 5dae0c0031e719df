/*
 * Tainted integer overflow rule variant whose isReportPointOfOverflow returns false.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppTaintedDataIntegerOverflowUseRule extends AbstractCppTaintedIntegerOverflowRule
{
	public CppTaintedDataIntegerOverflowUseRule(String sAnalyzerId, IRuleDescription ruleDescription)
	{
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	protected boolean isReportPointOfOverflow()
	{
		return false;
	}
}
