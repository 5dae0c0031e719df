/*
 * Adapts the shared double-lock rule to C++. It adds one boolean test-config parameter, installs a
 * C++ post-processor, and creates rule data that carries that post-processor, so the gathered
 * violations are filtered when the run ends.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.DoubleLockRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppDoubleLockRule extends DoubleLockRule
{
	public CppDoubleLockRule(String sAnalyzerId, IRuleDescription description) 
	{
		super(sAnalyzerId, description);
	}

	
	@Override
	protected ParameterizableMap getRuleParametersMap() 
	{
		ParameterizableMap parametersMap = super.getRuleParametersMap();
		// Adds reportOnTryLocks from the test configuration to the map built by the superclass.
		// That same map object is then returned.
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, parametersMap, "reportOnTryLocks");
		
		return parametersMap;
	}
	

	@Override
	public IRulePostProcessor getRulePostProcessor() {
		return new CppDoubleLockRulePostProcessor();
	}
	
	@Override
	public RuleEnforcerData<Object> createNewRuleData() {
		return new CppDoubleLockRuleEnforcerData(getRulePostProcessor());
	}
}
