/*
 * Configures a check for reads past a buffer's bounds by plugging security settings into the
 * shared array-overflow rule. getEnforcer builds a new NewSecurityBufferOverflowRuleEnforcer from
 * two model streams, the caller's parameters and this rule. getRuleParametersMap builds its map
 * once, applies the security defaults to it and then caches it. Findings are de-duplicated by
 * point and cause, and a CommonCppTaintedDataRule for the same analyzer id and description is
 * supplied as the additional analyzer.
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

/**
 * Reads a buffer beyond its allocated bounds due to insufficient bounds checking of tainted data.
 */
public class NewSecurityBufferReadingOverflowRule extends ArrayOverflowRule {

	public NewSecurityBufferReadingOverflowRule(String sAnalyzerId, IRuleDescription description) {
		super(sAnalyzerId, description);
	}

	/**
	 * {@inheritDoc}
	 */
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// The first stream is specific to this rule; the second, bd-pb-array.xml, is passed by
		// each of the four security rules in this document. A new enforcer is built on every call.
		return new NewSecurityBufferOverflowRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pbugs-overfrd.xml"), //$NON-NLS-1$
														CppCSFARuleStrategy.getModelStream("bd-pb-array.xml"), //$NON-NLS-1$
														params, 
														this);
	}
	
	/**
	 * Stays null until the first getRuleParametersMap call; after that, every call returns this
	 * same map.
	 */
	private ParameterizableMap _params;
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		if (_params != null) {
			return _params;
		}
		// The superclass map is kept and then changed in place by the next line, so the defaults
		// are applied only on the first call.
		_params = super.getRuleParametersMap();
		// The two flags are true, false here and in the writing rule, false, true in the
		// format-limits rule, and false, false in the tainted-buffer-input rule.
		RuleParametersUtils.setDefaultCtestSecurityParameters(this, _params, true, false);
		return _params;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] {Messages.SECURITY_BUFFER_READING_OVERFLOW_RULE_MESSAGE, Messages.SECURITY_BUFFER_READING_OVERFLOW_RULE_MESSAGE_UNKNOWN_BUFFER};
	}
	
	public String getDefaultPointMessage() {
		return Messages.BUFFER_OVERFLOW_RULE_POINT;
	}
	
	public String getDefaultCauseMessage() {
		return Messages.BUFFER_READING_OVERFLOW_RULE_SOURCE_TAINTED_INDEX;
	}
	
	@Override
	public IRulePostProcessor getRulePostProcessor() {
		return DuplicateHandler.POINT_CAUSE;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public CompositeRule getAdditionalAnalyzer() {
		// Each call returns a new instance that shares this rule's analyzer id and description.
		return new CommonCppTaintedDataRule(getAnalyzerId(), getRuleDescription());
	}
}
