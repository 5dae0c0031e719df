/*
 * Sets up a composite rule whose enforcer is SecurityIncorrectLogInputRuleEnforcer. The enforcer
 * gets params built by a subclass from the rule's parameter map. That map is built once and
 * extended with "validatingMethods" and "loggingMethods" lists from test config. The nested params
 * class maps the validating key to "validatingMethods" and the dangerous key to "loggingMethods".
 * It replaces name-based matching of sensitive values with a type check that accepts pointers or
 * arrays whose element type is byte or char.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import static com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader.addMethodsListParamFromTestConfig;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.core.matcher.ILValueMatcher;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.security.SecurityIncorrectLogInputRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class AbstractSecurityIncorrectLogInputRule extends AbstractSecuritySensitiveDataRule {

	public AbstractSecurityIncorrectLogInputRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	public static final String VALIDATING_METHODS = "validatingMethods"; //$NON-NLS-1$
	public static final String LOGGING_METHODS = "loggingMethods"; //$NON-NLS-1$

	private ParameterizableMap _paramsMap;

	@Override
	protected ParameterizableMap getRuleParametersMap() {
		// The map is cached on the first call, so the test-config lists are added only once. Every
		// later call returns that same instance.
		if (_paramsMap != null) {
			return _paramsMap;
		}
		// The inherited map comes first; both lists are then added under the keys the params class
		// reads.
		_paramsMap = super.getRuleParametersMap();
		addMethodsListParamFromTestConfig(this, _paramsMap, VALIDATING_METHODS, false);
		addMethodsListParamFromTestConfig(this, _paramsMap, LOGGING_METHODS, false);
		return _paramsMap;
	}

	/**
	 * Narrowed to the log-specific params type so getEnforcer hands the enforcer params with these
	 * key mappings.
	 */
	@Override
	protected abstract AbstractSecurityIncorrectLogParams getRuleParams(ParameterizableMap params);

	@Override
	public String getDefaultCauseMessage() {
		return Messages.SECURITY_LOG_CAUSE;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.SECURITY_LOG_POINT;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.SECURITY_LOG_MESSAGE };
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// A new enforcer is made on each call. It is built from params derived from the map passed
		// in, not from the cached _paramsMap.
		return new SecurityIncorrectLogInputRuleEnforcer(getRuleParams(params), this);
	}

	protected static abstract class AbstractSecurityIncorrectLogParams extends AbstractSecuritySensParams {

		public AbstractSecurityIncorrectLogParams(ParameterizableMap params) {
			super(params);
		}

		/**
		 * The type matcher replaces the name-pattern matcher, so getSensitiveVarNameKey is never
		 * consulted through this path.
		 */
		@Override
		public ILValueMatcher createSensitiveVarNameMatcher() {
			return BYTE_AND_CHAR_TYPE_MATCHER;
		}

		@Override
		protected String getValidatingMethodsKey() {
			return VALIDATING_METHODS;
		}

		@Override
		protected String getDangerousMethodsKey() {
			return LOGGING_METHODS;
		}

		/**
		 * Throws, so calling createSensitiveMethodMatcher on these params fails with
		 * UnsupportedOperationException.
		 */
		@Override
		protected String getSensitiveMethodsKey() { 
			throw new UnsupportedOperationException();
		}

		@Override
		protected String getSensitiveVarNameKey() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Example: an array of char matches, and so does a pointer to byte whose getNonConstType is
	 * null; a plain char value is not a pointer or array and gives false.
	 */
	private static final ILValueMatcher BYTE_AND_CHAR_TYPE_MATCHER = new ILValueMatcher() {
		public boolean match(ILValue value) {
			IModelGeneralType modelGeneralType = value.getType();
			if (modelGeneralType == null) {
				return false;
			}

			// Only pointer or array types go on; a null element type also ends in false.
			if (modelGeneralType.isPointer() || modelGeneralType.isArray()) {
				modelGeneralType = modelGeneralType.getElementType();
				if (modelGeneralType != null) {
					// For char, the name is taken from the non-const type when there is one,
					// otherwise from the element type. For byte, a match needs getNonConstType to
					// be null.
					IModelGeneralType nonConstType = modelGeneralType.getNonConstType();
					// byte
					if (nonConstType == null && modelGeneralType.getName()
							.equals("byte")) //$NON-NLS-1$
					{
						return true;
					} else if ((nonConstType != null ? nonConstType : modelGeneralType).getName()
							.equals("char")) //$NON-NLS-1$ 
					{
						return true;
					}
				}
			}

			return false;
		}
	};
}
