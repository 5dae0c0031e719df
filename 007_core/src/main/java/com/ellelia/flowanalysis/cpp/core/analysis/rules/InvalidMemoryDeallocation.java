/*
 * Registers the rule that reports invalid memory deallocation, building a forward enforcer from
 * the memory resource descriptor and the bd-res-invfree.xml model.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.InvalidMemoryDeallocationForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.leaks.ClosingResourceParameters;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.Collections;

public final class InvalidMemoryDeallocation extends CompositeRule {
    public InvalidMemoryDeallocation(String sAnalyzerId, IRuleDescription description) {
        super(sAnalyzerId, description);
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // A new ClosingResourceParameters is created for each enforcer from the memory descriptor
        // with an empty map, the same construction getRuleParametersMap uses. This keeps the
        // declared parameters in line with what the enforcer receives.
        return new InvalidMemoryDeallocationForwardRuleEnforcer(params, new ClosingResourceParameters(
            CppCSFARuleStrategy.getMemoryDescriptor(Collections.<String,Boolean>emptyMap())), this,
            CppCSFARuleStrategy.getModelStream("bd-res-invfree.xml")); //$NON-NLS-1$
    }

    public String getDefaultPointMessage() {
        return Messages.INVALID_MEMORY_DEALLOCATION_RULE_USAGE;
    }

    public String getDefaultCauseMessage() {
        return Messages.PathStart_POINT;
    }

    @Override
    public String[] getErrorMessagePatterns() {
        // Three patterns, the last a legacy variant; they are identified by array position, so
        // their order is significant.
        return new String[]{Messages.INVALID_MEMORY_DEALLOCATION_RULE_MESSAGE_1,
                            Messages.INVALID_MEMORY_DEALLOCATION_RULE_MESSAGE_2,
                            Messages.INVALID_MEMORY_DEALLOCATION_RULE_MESSAGE_LEGACY};
    }

    @Override
    protected ParameterizableMap getRuleParametersMap() {
        ParameterizableMap result = super.getRuleParametersMap();

        // This ClosingResourceParameters serves only to add its parameters to the inherited map.
        new ClosingResourceParameters(
            CppCSFARuleStrategy.getMemoryDescriptor(Collections.<String,Boolean>emptyMap())).addParametersToMap(result);

        return result;
    }
}
