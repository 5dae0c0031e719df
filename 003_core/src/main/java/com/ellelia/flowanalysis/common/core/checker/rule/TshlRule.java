/*
 * Configures the blocking-function rule: it supplies message texts and duplicate handling, builds
 * a TshlRuleEnforcer for each parameter set, and adds a CommonThreadDataRule as a companion
 * analyzer.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.trs.CommonThreadDataRule;
import com.ellelia.flowanalysis.common.core.rules.trs.TshlRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

public class TshlRule extends AbstractMultithreadingCompositeRule {
	/**
	 * Optional model input, null when the two-argument constructor is used; the same stream is
	 * handed to every enforcer this rule creates, and this class itself never reads or closes it.
	 */
	private final InputStream _modelUrl;
	/**
	 * Create a new rule instance.
	 *
	 * @param sAnalyzerId
	 *            - ID of the analyzer that contains this rule
	 * @param ruleDescription
	 *            - the instance of {@link IRuleDescription} describing this rule
	 */
	public TshlRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		this(sAnalyzerId, ruleDescription, null);
	}

	public TshlRule(String sAnalyzerId, IRuleDescription ruleDescription, InputStream modelUrl) {
		super(sAnalyzerId, ruleDescription);
		_modelUrl = modelUrl;
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new TshlRuleEnforcer(params, this, _modelUrl);
	}

	public String[] getErrorMessagePatterns() {
		return new String[] {Messages.BLOCKING_FUNCTION_RULE_MESSAGE};
	}

	public String getDefaultCauseMessage(){
		return Messages.BLOCKING_FUNCTION_RULE_SOURCE;
	}

	public String getDefaultPointMessage() {
		return Messages.BLOCKING_FUNCTION_RULE_POINT;
	}

	public DuplicateHandler getRulePostProcessor() {
		return DuplicateHandler.POINT_CAUSE;
	}

	@Override
	public CompositeRule getAdditionalAnalyzer() {
		// A new companion rule is built on each call, sharing this rule's analyzer ID and
		// description.
		return new CommonThreadDataRule(getAnalyzerId(), getRuleDescription());
	}
}
