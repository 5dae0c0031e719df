/*
 * Describes the instance-lock-on-static-data rule, backed by InstanceLockStaticDataRuleEnforcer.
 * It adds an excludedTypes list from the test configuration to the rule parameters. It also
 * supplies a CommonThreadDataRule as an additional analyzer.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.trs.CommonThreadDataRule;
import com.ellelia.flowanalysis.common.core.rules.trs.InstanceLockStaticDataRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class InstanceLockStaticDataRule extends AbstractMultithreadingCompositeRule {
	
	/**
	 * Filled on the first getRuleParametersMap call and reused after that.
	 */
	private ParameterizableMap _parametersMap = null;
	
	public static final String EXCLUDED_TYPES = "excludedTypes"; //$NON-NLS-1$

	public InstanceLockStaticDataRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new InstanceLockStaticDataRuleEnforcer(params, this);
	}
	
	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.INSTANCELOCK_MESSAGE };
	}
	
	@Override
	public String getDefaultCauseMessage() {
		return Messages.INSTANCELOCK_CAUSE;
	}
	
	@Override
	public String getDefaultPointMessage() {
		return Messages.INSTANCELOCK_POINT;
	}
	
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		if (_parametersMap != null) {
			return _parametersMap;
		}
		// On the first call, the parent map is taken and the excludedTypes list is added to it.
		// Later calls return that same map, so the test configuration is read only once per rule
		// instance.
		_parametersMap = super.getRuleParametersMap();
		
		RuleTestConfigParamsReader.addListParamFromTestConfig(this, _parametersMap, EXCLUDED_TYPES, true);
		
		return _parametersMap;
	}

	@Override
	public CompositeRule getAdditionalAnalyzer() {
		// A new CommonThreadDataRule is built on each call, with the same analyzer id and rule
		// description.
		return new CommonThreadDataRule(getAnalyzerId(), getRuleDescription());
	}
}
