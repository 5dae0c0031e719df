/*
 * Resolves the rule id to report for a rule description, taking the original's id for cloned or
 * mapped descriptions.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IMappedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class URuleId {

	/**
	 * Only one level is followed: getOriginal().getRuleId() is used as returned, and any other
	 * description gives its own id.
	 */
	public static final String getOriginalRuleId(IRuleDescription ruleDescription) {
		if (ruleDescription instanceof IClonedRuleDescription) {
			return ((IClonedRuleDescription) ruleDescription).getOriginal().getRuleId();
		}
		if (ruleDescription instanceof IMappedRuleDescription) {
			return ((IMappedRuleDescription) ruleDescription).getOriginal().getRuleId();
		} else {
			return ruleDescription.getRuleId();
		}
	}
	
}
