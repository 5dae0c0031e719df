/*
 * Configures a check for writes into a buffer from tainted data on top of the array-overflow rule.
 * getEnforcer builds a NewTaintedBufferInputRuleEnforcer from the bd-security-insecbufwrite.xml
 * stream and the shared array model, and passes this rule along. The parameter map is computed
 * once, given security defaults with both flags false, and then cached. It reports with its own
 * point and cause messages and four error patterns, merges duplicates by point and cause, and adds
 * a CommonCppTaintedDataRule as the additional analyzer.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.ArrayOverflowRule;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.NewTaintedBufferInputRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.CommonCppTaintedDataRule;
import com.ellelia.flowanalysis.common.core.rules.security.RuleParametersUtils;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Writing to a buffer using tainted data as the source and without sufficient bounds checking
 */
public class NewSecurityTaintedBufferInputRule extends ArrayOverflowRule {

	public NewSecurityTaintedBufferInputRule(String sAnalyzerId, IRuleDescription description) {
		super(sAnalyzerId, description);
	}

	/**
	 * {@inheritDoc}
	 */
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// Uses a different enforcer class from the two buffer overflow rules, with the same shared
		// array model as its second stream.
		return new NewTaintedBufferInputRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-security-insecbufwrite.xml"), //$NON-NLS-1$
														   CppCSFARuleStrategy.getModelStream("bd-pb-array.xml"), //$NON-NLS-1$
														   params, 
														   this);
	}
	
	/**
	 * Null until first use; every later call returns this same instance.
	 */
	private ParameterizableMap _params;
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		if (_params != null) {
			return _params;
		}
		_params = super.getRuleParametersMap();
		// The only rule here that passes false for both flags.
		RuleParametersUtils.setDefaultCtestSecurityParameters(this, _params, false, false);
		return _params;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// Four patterns, compared with two in each other security rule in this document. Each call
		// returns a new array.
		return new String[] {Messages.TAINTED_BUFFER_INPUT_ERROR_MESSAGE, Messages.TAINTED_BUFFER_INPUT_ERROR_MESSAGE2, Messages.TAINTED_BUFFER_INPUT_ERROR_MESSAGE3, Messages.TAINTED_BUFFER_INPUT_ERROR_MESSAGE4};
	}
	
	public String getDefaultPointMessage() {
		return Messages.TAINTED_BUFFER_INPUT_POINT;
	}
	
	public String getDefaultCauseMessage() {
		return Messages.TAINTED_BUFFER_INPUT_CAUSE;
	}
	
	@Override
	public IRulePostProcessor getRulePostProcessor() {
		return DuplicateHandler.POINT_CAUSE;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public CompositeRule getAdditionalAnalyzer() {
		// Created fresh per call with this rule's analyzer id and description.
		return new CommonCppTaintedDataRule(getAnalyzerId(), getRuleDescription());
	}
}
