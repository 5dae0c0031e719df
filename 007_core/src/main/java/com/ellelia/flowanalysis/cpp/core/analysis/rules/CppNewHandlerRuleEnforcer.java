/*
 * Enforces the new handler rule on top of the shared C++ handler enforcer. It states which handler
 * behaviours are acceptable and suppresses reports through a flag that the base class's callbacks
 * toggle.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

/**
 * Enforcer for the new handler rule.
 */
public class CppNewHandlerRuleEnforcer extends AbstractCppHandlerRuleEnforcer {

    /**
     * Set to false by requiredAction and back to true after each suspicious point finishes; its
     * value when the paths are built decides whether the collected violations survive.
     */
    private boolean _bShouldViolate = true;

    protected CppNewHandlerRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, String sRequiredTypeOfHandler, String sTypHandlerMessage) {
        super(parameters, descriptor, sRequiredTypeOfHandler, sTypHandlerMessage);
    }

    @Override
    public void requiredAction() {
        // if handler has been set before first suspicious point encountered we do not mark it as violation
        this._bShouldViolate = false;
    }

    @Override
    protected void postBuildPaths() {
        // When requiredAction came after the last finished suspicious point, every collected
        // violation is dropped, not only those of one point.
        if (!this._bShouldViolate) {
            _violations.clear();
        }
        super.postBuildPaths();
    }

    @Override
    public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
        super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
        this._bShouldViolate = true;
    }

    /**
     * A new handler may throw bad_alloc or end execution, but it may not throw other exceptions or
     * return to its caller.
     */
    @Override
    protected boolean canThrowExceptionBadAlloc() {
        return true;
    }

    @Override
    protected boolean canThrowExceptionOther() {
        return false;
    }

    @Override
    protected boolean canTerminateExecution() {
        return true;
    }

    @Override
    protected boolean canReturnToCaller() {
        return false;
    }
}
