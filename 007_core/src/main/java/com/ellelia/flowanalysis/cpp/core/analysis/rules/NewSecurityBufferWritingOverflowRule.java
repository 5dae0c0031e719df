/*
 * Configures the buffer-writing counterpart of NewSecurityBufferReadingOverflowRule. It has the
 * same structure: an enforcer built from a rule-specific model stream and the shared array model,
 * a parameter map that is built and given security defaults once and then cached, de-duplication
 * by point and cause, and a CommonCppTaintedDataRule as the additional analyzer. It differs only
 * in the first model stream and in its error and cause messages.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.ArrayOverflowRule;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.NewSecurityBufferOverflowRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.CommonCppTaintedDataRule;
import com.ellelia.flowanalysis.common.core.rules.security.RuleParametersUtils;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class NewSecurityBufferWritingOverflowRule extends ArrayOverflowRule {

	public NewSecurityBufferWritingOverflowRule(String sAnalyzerId,
			IRuleDescription description) {
		super(sAnalyzerId, description);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// A new enforcer is returned on every call. The first stream is bd-pbugs-overfwr.xml, and
		// the second is the array model shared with the other security rules.
		return new NewSecurityBufferOverflowRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pbugs-overfwr.xml"), //$NON-NLS-1$
												   CppCSFARuleStrategy.getModelStream("bd-pb-array.xml"), //$NON-NLS-1$
												   params, 
												   this);
	}
	
	/**
	 * Null until the first getRuleParametersMap call. After that it is returned as is, so the
	 * superclass map is never fetched again.
	 */
	private ParameterizableMap _params;
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		if (_params != null) {
			return _params;
		}
		_params = super.getRuleParametersMap();
		// Uses the same flag pair, true, false, as the reading rule. The format-limits and
		// tainted-buffer-input rules pass different pairs.
		RuleParametersUtils.setDefaultCtestSecurityParameters(this, _params, true, false);
		return _params;
	}
	
	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] {Messages.SECURITY_BUFFER_WRITING_OVERFLOW_RULE_MESSAGE, Messages.SECURITY_BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_UNKNOWN_BUFFER};
	}
	
	public String getDefaultPointMessage() {
		return Messages.BUFFER_OVERFLOW_RULE_POINT;
	}
	
	public String getDefaultCauseMessage() {
		return Messages.BUFFER_WRITING_OVERFLOW_RULE_SOURCE_TAINTED_INDEX;
	}
	
	@Override
	public IRulePostProcessor getRulePostProcessor() {
		// Findings that repeat the same point and cause are merged by this post-processor.
		return DuplicateHandler.POINT_CAUSE;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public CompositeRule getAdditionalAnalyzer() {
		return new CommonCppTaintedDataRule(getAnalyzerId(), getRuleDescription());
	}
	
}
