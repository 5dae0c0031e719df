/*
 * Declares an abstract rule base whose parameter map carries the inherited entries plus the
 * parameters for closing resources, built from a memory descriptor.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.leaks.ClosingResourceParameters;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.Collections;

public abstract class AbstractResourceClosingRule extends Rule {

    protected AbstractResourceClosingRule(String sAnalyzerId,
                                          IRuleDescription description){
        super(sAnalyzerId, description);
    }

    @Override
    protected ParameterizableMap getRuleParametersMap() {
        ParameterizableMap result = super.getRuleParametersMap();

        // The parent's map is extended in place rather than copied. The descriptor is requested
        // with an empty map.
        new ClosingResourceParameters(CppCSFARuleStrategy
                .getMemoryDescriptor(Collections.EMPTY_MAP)).addParametersToMap(result);

        return result;
    }
}
