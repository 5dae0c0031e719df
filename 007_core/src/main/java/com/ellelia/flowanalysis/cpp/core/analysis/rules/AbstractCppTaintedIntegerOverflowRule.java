/*
 * Base tainted-data rule for integer overflow: it builds an IntegerOverflowForwardRuleEnforcer
 * from the matchers bundle for the given parameters, and subclasses choose only whether the
 * overflow point itself is reported. Its messages come from the shared rules Messages class, and
 * its model factory combines the custom tainted-data factory with the C++ strategy factory keyed
 * by rule id.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractTaintedDataRule;
import com.ellelia.flowanalysis.common.core.checker.rule.ParameterizableCustomTaintedDataRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.URuleId;
import com.ellelia.flowanalysis.common.core.rules.forward.IntegerOverflowForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.CompositeTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.core.rules.security.RuleParametersUtils;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataMatchersBundle;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.AbstractTaintedDataModelFactory;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class AbstractCppTaintedIntegerOverflowRule extends AbstractTaintedDataRule {

	public AbstractCppTaintedIntegerOverflowRule(String sAnalyzerId, IRuleDescription description) {
		super(sAnalyzerId, description);
	}

	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		TaintedDataMatchersBundle matchersBundle = getMatchersBundle(params);
		// A new enforcer is built on each call, and the subclass flag is read again at that time.
		return new IntegerOverflowForwardRuleEnforcer(matchersBundle, params, this, isReportPointOfOverflow());
	}

	protected abstract boolean isReportPointOfOverflow();

	public String getDefaultRuleAdditionalImportantPointMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.IntegerOverflowRule_POINT_OF_OVERFLOW_UNDERFLOW;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// Three patterns are returned: the plain message, the pointer variant and the
		// overflow-point variant.
		return new String[] { com.ellelia.flowanalysis.common.core.rules.Messages.IntegerOverflowRule_ERROR_MESSAGE,
				com.ellelia.flowanalysis.common.core.rules.Messages.IntegerOverflowRule_ERROR_MESSAGE_POINTER,
				com.ellelia.flowanalysis.common.core.rules.Messages.IntegerOverflowRule_ERROR_MESSAGE_OVERFLOW_POINT };
	}

	public String getDefaultCauseMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.IntegerOverflowRule_DEFINED_BY_TAINTING_FUNCTION;
	}

	public String getDefaultPointMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.IntegerOverflowRule_USAGE_POINT;
	}

	public String getTrackedVariablesMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.INTEGER_OVERFLOW_RULE_TAINTED_INDEX_VALUE;
	}

	protected final AbstractTaintedDataModelFactory getFactory() {
		final IRuleDescription ruleDescription = getRuleDescription();
		// The C++ factory is selected by the id that URuleId derives from the rule description.
		final String sOriginalRuleId = URuleId.getOriginalRuleId(ruleDescription);
		// The custom factory comes first in the composite array, and a new composite is created on
		// every call.
		final AbstractTaintedDataModelFactory factory = new CompositeTaintedDataModelFactory(
				new AbstractTaintedDataModelFactory[] { ParameterizableCustomTaintedDataRule.getCustomFactory()
						, CppCSFARuleStrategy.createTaintedDataModelFactory(sOriginalRuleId) });
		return factory;
	}

	/**
	 * Use ctest specific defaults.
	 */
	protected void setDefaultSecurityParameters(ParameterizableMap params) {
		// Replaces the inherited defaults with the ctest set, passing true for both flags.
		RuleParametersUtils.setDefaultCtestSecurityParameters(this,params, true, true);
	}
}
