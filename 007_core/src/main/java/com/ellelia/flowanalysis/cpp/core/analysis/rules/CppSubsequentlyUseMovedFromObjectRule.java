/*
 * Configures the moved-from-object subsequent-use rule on the shared subsequent-use base with the
 * "bd-pb-subseqmove.xml" model. It also extends the rule parameters with a "safeTypes" list read
 * from the test configuration.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppSubsequentlyUseMovedFromObjectRule extends AbstractSubsequentlyUseRule
{
	/**
	 * The name of the list parameter added to the rule parameters map.
	 */
	public static final String SAFE_TYPES = "safeTypes"; //$NON-NLS-1$

	/**
	 * Built on the first getRuleParametersMap call and reused afterwards.
	 */
	private ParameterizableMap _parametersMap = null;
	
	public CppSubsequentlyUseMovedFromObjectRule(String sAnalyzerId, IRuleDescription ruleDescription)
	{
		super(sAnalyzerId, ruleDescription, "bd-pb-subseqmove.xml");  //$NON-NLS-1$
	}
	
	@Override
	public String[] getErrorMessagePatterns()
	{
		return new String[] {
				Messages.SUBSEQ_MOVE_MESSAGE_1,
				Messages.SUBSEQ_MOVE_MESSAGE_2};
	}
	
	@Override
	public String getDefaultCauseMessage()
	{
		return Messages.SUBSEQ_MOVE_CAUSE;
	}
	
	@Override
	protected ParameterizableMap getRuleParametersMap()
	{
		// The map is built once, so the test configuration is read on the first call only. Later
		// calls return the same instance, including any changes made to it.
		if (_parametersMap == null)
		{
			_parametersMap = super.getRuleParametersMap();
			RuleTestConfigParamsReader.addListParamFromTestConfig(this, _parametersMap, SAFE_TYPES, false);
		}
		return _parametersMap;
	}
}
