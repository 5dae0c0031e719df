/*
 * Method call strategy that approves entering every called method. Exclusion matching and the code
 * model setting still come from the base class.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

public class EnterAllMethodCallStrategy extends BaseIMethodCallStrategy {

	public EnterAllMethodCallStrategy(final IPreconditionSettings settings) {
		super(settings);
	}

	@Override
	public boolean matchEnterToMethod(final MethodCallPathElement methodCallPathElement, final PreconditionRuleState ruleState) {
		// Both arguments are ignored, so the answer is true for any call element or rule state,
		// null included.
		return true;
	}
}
