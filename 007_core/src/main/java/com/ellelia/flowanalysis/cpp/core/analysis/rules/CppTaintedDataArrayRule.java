/*
 * Tainted-data array rule that passes false for the numerical-data flag. It builds the shared
 * array enforcer and supplies four message patterns from the common security messages.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataArrayRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppTaintedDataArrayRule extends CppTaintedDataRule {

    public CppTaintedDataArrayRule(String analyzerId, IRuleDescription ruleDescription) {
        super(analyzerId, ruleDescription, false);
    }

    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
        // Unlike the allocation rule, no extra model stream is passed; only the matcher bundle,
        // the parameters and this rule.
        return new TaintedDataArrayRuleEnforcer(getMatchersBundle(parameters), parameters, this);
    }

	@Override
	public String[] getErrorMessagePatterns()
	{
		// Four patterns are returned, and the enforcer picks one of them by index.
		return new String[] {
				com.ellelia.flowanalysis.common.language.models.security.Messages.TaintedDataArrayRule_MessagePattern,
				com.ellelia.flowanalysis.common.language.models.security.Messages.TaintedDataArrayRule_MessagePattern_1,
				com.ellelia.flowanalysis.common.language.models.security.Messages.TaintedDataArrayRule_MessagePattern_2,
				com.ellelia.flowanalysis.common.language.models.security.Messages.TaintedDataArrayRule_MessagePattern_3
		};
	}
}
