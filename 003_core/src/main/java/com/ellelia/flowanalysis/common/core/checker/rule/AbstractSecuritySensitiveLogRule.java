/*
 * Binds the generic sensitive-data params to four config keys. Sensitive functions become the
 * sensitive methods. Secure data processing functions act as validating methods. Logging functions
 * act as dangerous methods, and sensitive variable names feed the name pattern. The parameter map
 * is built once with these lists from test config. Enforcement goes to SecuritySensRuleEnforcer,
 * and duplicates are handled by DuplicateHandler.POINT_MESSAGE.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import static com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader.addListParamFromTestConfig;
import static com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader.addMethodsListParamFromTestConfig;

import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.security.SecuritySensRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Parameterized Sensitive Data into Log File rule implementation. 
 */
public abstract class AbstractSecuritySensitiveLogRule extends AbstractSecuritySensitiveDataRule {

	public AbstractSecuritySensitiveLogRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	/**
	 * The logging key here is "loggingFunctions", unlike "loggingMethods" in
	 * AbstractSecurityIncorrectLogInputRule. A list configured for one rule is not read by the
	 * other.
	 */
	private static final String SENSITIVE_METHODS = "sensitiveFunctions"; //$NON-NLS-1$
	private static final String SENSITIVE_VARIABLE_NAMES = "sensitiveVariableNames"; //$NON-NLS-1$
	private static final String SECURE_DATA_PROCESSING_FUNCTIONS = "secureDataProcessingFunctions"; //$NON-NLS-1$
	private static final String LOGGING_METHODS = "loggingFunctions"; //$NON-NLS-1$
	
	private ParameterizableMap _paramsMap;
	
	@Override 
	protected ParameterizableMap getRuleParametersMap() {
		// Cached so the four lists are added only once; later calls return the same map.
		if (_paramsMap != null) return _paramsMap;
		_paramsMap = super.getRuleParametersMap();
		addMethodsListParamFromTestConfig(this, _paramsMap, SENSITIVE_METHODS, false);
		// Added as a plain list rather than a methods list because its entries become a name
		// regex, not method matchers.
		addListParamFromTestConfig(this, _paramsMap, SENSITIVE_VARIABLE_NAMES, false);
		addMethodsListParamFromTestConfig(this, _paramsMap, SECURE_DATA_PROCESSING_FUNCTIONS, false);
		addMethodsListParamFromTestConfig(this, _paramsMap, LOGGING_METHODS, false);
		return _paramsMap;
	}
	
	@Override
	public String getDefaultCauseMessage() {
		return Messages.SECURITY_SENSLOG_CAUSE;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.SECURITY_SENSLOG_POINT;
	}

	@Override
	public IRulePostProcessor getRulePostProcessor() {
		// Duplicate findings are handled by point message.
		return DuplicateHandler.POINT_MESSAGE;
	}
	
	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// Params come from the map passed in, through the subclass's getRuleParams.
		return new SecuritySensRuleEnforcer(getRuleParams(params), this);
	}

	protected static abstract class AbstractSecuritySensitiveLogParams extends AbstractSecuritySensParams {

		public AbstractSecuritySensitiveLogParams(ParameterizableMap params) {
			super(params);
		}
		
		@Override
		protected String getSensitiveMethodsKey() { 
			return SENSITIVE_METHODS;
		}

		/**
		 * Secure-processing functions are used as validating methods.
		 */
		@Override
		protected String getValidatingMethodsKey() {
			return SECURE_DATA_PROCESSING_FUNCTIONS;
		}

		/**
		 * Logging functions are used as the dangerous sinks.
		 */
		@Override
		protected String getDangerousMethodsKey() {
			return LOGGING_METHODS;
		}
		
		@Override
		protected String getSensitiveVarNameKey() {
			return SENSITIVE_VARIABLE_NAMES;
		}

	}
}
