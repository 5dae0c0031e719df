/*
 * Extends the array-overflow rule but swaps in a NewCppBufferSizeWarningRuleEnforcer, subclassed
 * inline and built from two models: the string model bd-pbugs-nzts.xml and the array model
 * bd-pb-array.xml. Reports use a single message pattern, the shared path-start cause message and
 * the buffer-overflow point message.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.rule.ArrayOverflowRule;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.NewCppBufferSizeWarningRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Buffer size problem detection rule. Rule checks for cases when source
 * string's size is equal to destination buffer's size.
 */
public class CppBufferSizeWarningRule extends ArrayOverflowRule {
	/**
	 * Constructor
	 * 
	 * @param sAnalyzerId AnalyzerId
	 * @param description The rule's description.
	 */
	public CppBufferSizeWarningRule(String sAnalyzerId, IRuleDescription description) {
		super(sAnalyzerId, description);
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// The order of the two model streams matters, because the constructor receives them
		// positionally before the parameters and the rule.
		return new NewCppBufferSizeWarningRuleEnforcer(
				CppCSFARuleStrategy.getModelStream("bd-pbugs-nzts.xml"), //$NON-NLS-1$
				CppCSFARuleStrategy.getModelStream("bd-pb-array.xml"), params, this) { //$NON-NLS-1$
			@Override
			public IPresentationProvider getPresentationProvider(IViolation violation) {
				// Presentation uses the violation's important points as recorded, with null passed
				// as the third argument.
				return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null);
			}

			@Override
			protected boolean isThisNZTSRule() {
				// Returning true makes isThisNZTSRule hold for this enforcer, which selects that
				// branch inside NewCppBufferSizeWarningRuleEnforcer.
				return true;
			}
		};
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// A single pattern, so only index 0 is available to the enforcer.
		return new String[] { Messages.NON_ZERO_TERMINATED_STRING_MSG_1 };
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.PathStart_POINT;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.BUFFER_OVERFLOW_RULE_POINT;
	}
}
