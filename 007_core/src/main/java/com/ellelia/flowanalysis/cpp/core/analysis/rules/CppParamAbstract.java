/*
 * Base class for composite rules that check call parameters through a BadParamEnforcer built from
 * a model stream given at construction. Subclasses decide from the parameters whether sensitive
 * mode is on, and may switch off the gccPatternMode test parameter.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.BadParamEnforcer;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

public abstract class CppParamAbstract extends CompositeRule {
	
	private final InputStream _modelUrl;

	protected CppParamAbstract(String sAnalyzerId, IRuleDescription ruleDescription, InputStream modelUrl) {
		super(sAnalyzerId, ruleDescription);
		_modelUrl = modelUrl;
	}
	
	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// Each call builds a new enforcer from the same stream field and the sensitive flag
		// computed for these parameters.
		return new BadParamEnforcer(_modelUrl, params, this, isSensitiveModeEnabled(params));
	}
	
	protected abstract boolean isSensitiveModeEnabled(ParameterizableMap params);

	/**
	 * Subclasses return false to leave gccPatternMode out of the parameter map.
	 */
	protected boolean isGccPatternModeParameterUsed() {
		return true;
	}
	
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		ParameterizableMap parametersMap = super.getRuleParametersMap();
		
		if (isGccPatternModeParameterUsed()) {
			RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, parametersMap, "gccPatternMode"); //$NON-NLS-1$
		}
		
		return parametersMap;
	}
}
