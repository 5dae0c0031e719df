/*
 * Adapts IncorrectFormatLimitsRule to tainted input. It returns a
 * NewSecurityIncorrectFormatOverflowRuleEnforcer built from a format-specific model stream and the
 * shared array model, and builds its parameter map once, applying security defaults with the flag
 * pair false, true. Unlike the buffer overflow rules in this document, it overrides neither the
 * point message nor the post-processor, so it keeps whatever IncorrectFormatLimitsRule provides
 * for those.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.NewSecurityIncorrectFormatOverflowRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.CommonCppTaintedDataRule;
import com.ellelia.flowanalysis.common.core.rules.security.RuleParametersUtils;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Using functions that handle tainted input but do not sufficiently process the bounds of input data.
 */
public class NewSecurityIncorrectFormatLimitsRule extends IncorrectFormatLimitsRule {

	public NewSecurityIncorrectFormatLimitsRule(String sAnalyzerId, IRuleDescription description) {
		super(sAnalyzerId, description);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new NewSecurityIncorrectFormatOverflowRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pbugs-overffmt.xml"), //$NON-NLS-1$
																	  CppCSFARuleStrategy.getModelStream("bd-pb-array.xml"), //$NON-NLS-1$
																	  params, 
																	  this);
	}
	
	/**
	 * Caches the map after the first call, so security defaults are applied to it only once.
	 */
	private ParameterizableMap _params;
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		if (_params != null) {
			return _params;
		}
		_params = super.getRuleParametersMap();
		// The flags are reversed compared with the buffer reading and writing rules, which pass
		// true, false.
		RuleParametersUtils.setDefaultCtestSecurityParameters(this, _params, false, true);
		return _params;
	} 

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] {Messages.SECURITY_BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_BYTES, Messages.SECURITY_BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_ELEMENTS};
	}
	
	public String getDefaultCauseMessage() {
		// The cause message comes from the security models' Messages class, not from this
		// package's Messages class.
		return com.ellelia.flowanalysis.common.language.models.security.Messages.TAINTED_DATA_RULE_SHOW_CAUSED_STATE_CHANGE_MESSAGE;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public CompositeRule getAdditionalAnalyzer() {
		// Supplies a new tainted-data rule with the same analyzer id and description on each call.
		return new CommonCppTaintedDataRule(getAnalyzerId(), getRuleDescription());
	}
}
