/*
 * Declares the stream-format rule. It supplies the message texts for a violation and for the path
 * start and end points, turns off violation validation, and builds its enforcer from the
 * bd-pb-streamfmt.xml model. Its parameter map adds a safeMethods method list read from the test
 * configuration and is built once, then cached.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.LinkedHashMap;

public class StreamFormatRule extends com.ellelia.flowanalysis.common.core.checker.rule.Rule {

	/**
	 * Cached result of getRuleParametersMap; it stays null until the first call.
	 */
	private ParameterizableMap _parametersMap = null;
	
	public StreamFormatRule(String analyzerId, IRuleDescription ruleDescriptionFromXtest) {
		super(analyzerId, ruleDescriptionFromXtest, new LinkedHashMap<String,String>());
	}

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { com.ellelia.flowanalysis.common.core.rules.Messages.STREAM_FORMAT_MESSAGE };
	}

	@Override
	public String getDefaultCauseMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.PATH_START_POINT;
	}

	@Override
	public String getDefaultPointMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.PATH_END_POINT;
	}
	
	@Override
	public boolean usesViolationValidation() {
		return false;
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap parametersMap) {
		// The anonymous subclass makes the enforcer's getDescriptor return this rule.
		return new StreamFormatRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-streamfmt.xml"),parametersMap) {
			public IRuleDescriptor getDescriptor() {
				return StreamFormatRule.this;
			}
		};
	}
	
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		// Later calls return the same map, so the safeMethods entry is added only once.
		if(_parametersMap != null){
			return _parametersMap;
		}
		_parametersMap = super.getRuleParametersMap();
		RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _parametersMap, "safeMethods", false);
		return _parametersMap;
	}
}
