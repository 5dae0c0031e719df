/*
 * Unreleased-lock rule for C++ whose only change is duplicate handling: the global
 * reportOneViolationPerPoint property selects POINT, otherwise POINT_CAUSE.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.rule.UnreleasedLockRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppUnreleasedLockRule extends UnreleasedLockRule {

    public CppUnreleasedLockRule(String sAnalyzerId, IRuleDescription description) {
        super(sAnalyzerId, description);
    }

    @Override
    public DuplicateHandler getRulePostProcessor() {
        // The global property is queried on each call rather than stored in the rule.
        return FAGlobalProperties.INSTANCE.reportOneViolationPerPoint() ? DuplicateHandler.POINT : DuplicateHandler.POINT_CAUSE;
    }
}
