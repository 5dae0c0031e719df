package com.ellelia.flowanalysis.common.core.rules.iterators;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * A parent class for all 'Invalid iterators comparison' rules implementations.
 */
public abstract class InvalidIteratorsComparisionRule extends Rule {

	/**
	 * Subclasses pass their analyzer id and rule description on to the base rule unchanged.
	 */
	protected InvalidIteratorsComparisionRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

}
