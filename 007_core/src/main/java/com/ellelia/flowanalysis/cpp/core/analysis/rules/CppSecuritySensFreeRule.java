/*
 * Builds the C++ rule about sensitive data being freed. It loads four list settings from the test
 * configuration into one cached parameter map. The nested params class maps the generic sensitive,
 * validating, dangerous and variable-name keys onto those same setting names and supplies the C++
 * string type matcher. getEnforcer wraps the map in that params class and hands it, with the rule
 * itself, to SecuritySensFreeRuleEnforcer. Reports are then deduplicated by their point message.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractSecuritySensitiveDataRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.security.SecuritySensFreeRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.CppStringMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppSecuritySensFreeRule extends AbstractSecuritySensitiveDataRule{
	//配置文件中，敏感数据所需要的属性设置标签
	public static final String SENSITIVE_METHODS = "sensitiveFunctions"; //$NON-NLS-1$
	/**
	 * These tag names serve twice: getRuleParametersMap loads settings under them, and the params
	 * class reads them back by the same strings, so renaming one constant changes both sides
	 * together.
	 */
	public static final String SENSITIVE_VARIABLE_NAMES = "sensitiveVariableNames"; //$NON-NLS-1$
	public static final String CLEAR_DATA_PROCESSING_FUNCTIONS = "clearDataProcessingFunctions"; //$NON-NLS-1$
	public static final String DEALLOC_METHODS = "deallocFunctions"; //$NON-NLS-1$
	
	/**
	 * Built on the first getRuleParametersMap call and never reset, so settings loaded once are
	 * reused for the rule's lifetime.
	 */
	private ParameterizableMap _paramsMap;

	public CppSecuritySensFreeRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}
	 
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		// Once the cache is filled, the base map is not fetched or extended again, so each setting
		// is added only once.
		if ( _paramsMap != null) {
			return _paramsMap;
		}
		// 加载属性设置param
		_paramsMap = super.getRuleParametersMap();
		String methodsSensitive = SENSITIVE_METHODS;
		RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _paramsMap, methodsSensitive, false);
		String methodsVariableName = SENSITIVE_VARIABLE_NAMES;
		// Sensitive variable names are read as a plain list, while the other three settings are
		// read as method lists.
		RuleTestConfigParamsReader.addListParamFromTestConfig(this, _paramsMap, methodsVariableName, false);		
		String clearedMathods = CLEAR_DATA_PROCESSING_FUNCTIONS;
		RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _paramsMap, clearedMathods, false);
		String deallocmathods = DEALLOC_METHODS;
		RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _paramsMap, deallocmathods, false);
		
		return _paramsMap;
	};

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { com.ellelia.flowanalysis.common.core.rules.Messages.SECURITY_SENSFREE_MESSAGE };
	}
	
	public String getDefaultCauseMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.SECURITY_SENSLOG_CAUSE;
	}
	
	public String getDefaultPointMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.SECURITY_SENSFREE_POINT;
	}
	
	@Override
	protected AbstractSecuritySensParams getRuleParams(
			com.ellelia.flowanalysis.common.language.models.ParameterizableMap params){
		// Each call wraps the given map in a new params object, so nothing is shared between
		// enforcers.
		return new CppSecuritySensFreeRuleParams(params);
	}
	
	@Override
	public IRulePostProcessor getRulePostProcessor() {
		// Violations that share the same point message are collapsed into one report.
		return DuplicateHandler.POINT_MESSAGE;
	}
	
	/**
	 * 返回规则的强制执行器
	 */
	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// The rule itself is passed as the descriptor, so the enforcer can reach this rule's
		// messages.
		return new SecuritySensFreeRuleEnforcer(getRuleParams(params), this);
	}
	
	/**
	 * Ties the generic sensitive-data parameter roles to this rule's setting names and to C++
	 * string types.
	 */
	private static class CppSecuritySensFreeRuleParams extends AbstractSecuritySensParams {
		public CppSecuritySensFreeRuleParams(
				com.ellelia.flowanalysis.common.language.models.ParameterizableMap params) {
			super(params);
		}

		@Override
		public ITypeMatcher<IModelType> createStringTypeMatcher() {
			return (ITypeMatcher) CppStringMatcher.INSTANCE;
		}

		@Override
		protected String getSensitiveMethodsKey() {
			return SENSITIVE_METHODS;
		}

		@Override
		protected String getValidatingMethodsKey() {
			// Clear-data processing functions fill the validating role; the deallocation functions
			// below fill the dangerous role.
			return CLEAR_DATA_PROCESSING_FUNCTIONS;
		}

		@Override
		protected String getDangerousMethodsKey() {
			return DEALLOC_METHODS;
		}

		@Override
		protected String getSensitiveVarNameKey() {
			return SENSITIVE_VARIABLE_NAMES;
		}
		
	}

}
