/*
 * Security counterpart of the format-limits rule. getEnforcer builds an
 * IncorrectFormatOverflowRuleEnforcer over the same model stream and also passes a bounds-checking
 * extension, fetched from the C++ security strategy by this rule's id. The enforcer skips the
 * lower-bound check and uses the tainted-index message both for defined and for tainted indexes.
 * The parameter map is built once and kept in _params, with the test-config security parameters
 * and the numerical-data flag added.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.ImportantValuesRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.backward.array.IBoundsCheckingRuleExtension;
import com.ellelia.flowanalysis.common.core.rules.backward.array.IncorrectFormatOverflowRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.cpp.core.utils.RuleParametersUtils;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.LinkedHashMap;

public class SecurityIncorrectFormatLimitsRule extends ImportantValuesRule {

	public SecurityIncorrectFormatLimitsRule(String sAnalyzerId, IRuleDescription description) {
		super(sAnalyzerId, description,
				Messages.BUFFER_WRITING_OVERFLOW_RULE_INDEX_VALUE,
				Messages.BUFFER_OVERFLOW_RULE_ARRAY_VALUE
				);
	}
	
	/**
	 * One strategy instance per rule object, reused by every getExtension call.
	 */
	CppSecurityGetExtensionStrategy _strategy = new CppSecurityGetExtensionStrategy();
	/**
	 * Null until the first getRuleParametersMap call fills it, and returned unchanged from then
	 * on.
	 */
	private ParameterizableMap _params;	
	

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new IncorrectFormatOverflowRuleEnforcer(
				CppCSFARuleStrategy.getModelStream("bd-pbugs-overffmt.xml"), getExtension(params), params) {

			@Override
			protected boolean shouldCheckLowerBound() {
				// Returning false turns off the lower-bound test, so only the upper limit is
				// checked.
				return false;
			};
			
			@Override
			public IRuleDescriptor getDescriptor() {
				return SecurityIncorrectFormatLimitsRule.this;
			}

			@Override
			protected String getIndexDefinedMessage() {
				return Messages.BUFFER_READING_OVERFLOW_RULE_SOURCE_TAINTED_INDEX;
			}

			@Override
			protected String getArraySizeKnownMessage() {
				return Messages.BUFFER_OVERFLOW_RULE_SOURCE_ARRAY_SIZE;
			}

			@Override
			protected String getIndexTaintedMessage() {
				return Messages.BUFFER_READING_OVERFLOW_RULE_SOURCE_TAINTED_INDEX;
			}

			@Override
			protected IntegerInterval getInitialAllowedIndexesInterval() {
				return UIntegerInterval.INFINITE_INTERVAL;
			}
		};
	}
	
	private IBoundsCheckingRuleExtension getExtension(ParameterizableMap params) {

		// The extension is looked up by the id from getRuleDescription, using the parameters the
		// caller passed to getEnforcer.
		IBoundsCheckingRuleExtension extension = _strategy.getExtension(getRuleDescription().getRuleId(), params);
		LinkedHashMap<String, String> trackedVariablesMessages = getTrackedVariablesMessages();
		trackedVariablesMessages.put("Tracked variables", trackedVariablesMessages.get("Tracked variables"));
		
		return extension;

	}
	
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		
		// Later calls return the cached map. So setDefaultCtestSecurityParameters runs at most
		// once per rule instance, and every caller shares the same map object.
		if (_params != null) {
			return _params;
		}
		
		_params = super.getRuleParametersMap();
		// The false, true arguments skip the validating-methods list but read the
		// isNumericalDataNotTainted flag.
		RuleParametersUtils.setDefaultCtestSecurityParameters(this, _params, false, true);
		
		return _params;
	}	

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_BYTES, 
		                      Messages.BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_ELEMENTS };
	}

	@Override
	public String getDefaultCauseMessage() {
		// Unlike IncorrectFormatLimits, the default cause here names a tainted index.
		return Messages.BUFFER_WRITING_OVERFLOW_RULE_SOURCE_TAINTED_INDEX;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.BUFFER_OVERFLOW_RULE_POINT;
	}	
	
	@Override
	public boolean usesViolationValidation(){
		return true;
	}
}
