/*
 * Configures the shared TshlRule with the C++ trs.xml model, which is loaded as a classpath
 * resource by absolute path through CppCSFARuleStrategy's class.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.TshlRule;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppTshlRule extends TshlRule {

    public CppTshlRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId,
            ruleDescription,
            CppCSFARuleStrategy.class.getResourceAsStream("/com/ellelia/flowanalysis/cpp/core/language/models/trs.xml"));
    }
}
