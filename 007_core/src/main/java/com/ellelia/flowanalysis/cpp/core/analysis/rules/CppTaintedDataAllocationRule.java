/*
 * Tainted-data allocation rule that passes false for the numerical-data flag. It builds the shared
 * allocation enforcer with a C++ propagation model.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataAllocationRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppTaintedDataAllocationRule extends CppTaintedDataRule {

    public CppTaintedDataAllocationRule(String analyzerId, IRuleDescription ruleDescription) {
        super(analyzerId, ruleDescription, false);
    }

    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
        // The enforcer gets the matcher bundle for these parameters plus the
        // "bd-security-tdalloc-propagation.xml" model, and a new stream is opened on each call.
        return new TaintedDataAllocationRuleEnforcer(getMatchersBundle(parameters), parameters,
                CppCSFARuleStrategy.getModelStream("bd-security-tdalloc-propagation.xml"), this);
    }
}
