/*
 * Specializes the C++ handler enforcer by answering four capability questions: a handler of this
 * kind may throw bad_alloc or other exceptions and may end execution, but may not return to its
 * caller.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

public class CppUnexpectedHandlerRuleEnforcer extends AbstractCppHandlerRuleEnforcer {

    protected CppUnexpectedHandlerRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, String sRequiredTypeOfHandler, String sTypHandlerMessage) {
        super(parameters, descriptor, sRequiredTypeOfHandler, sTypHandlerMessage);
    }

    @Override
    protected boolean canThrowExceptionBadAlloc() {
        return true;
    }

    @Override
    protected boolean canThrowExceptionOther() {
        return true;
    }

    @Override
    protected boolean canTerminateExecution() {
        return true;
    }

    @Override
    protected boolean canReturnToCaller() {
        // This is the only one of the four capabilities answered false.
        return false;
    }
}
