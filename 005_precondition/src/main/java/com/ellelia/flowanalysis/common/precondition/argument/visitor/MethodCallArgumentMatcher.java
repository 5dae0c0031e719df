/*
 * Reports whether a visited argument tree contains a method call or allocation whose call equals
 * the one given at construction. The result is sticky: once a comparison succeeds, later visits
 * skip comparing, so match() stays true.
 */
package com.ellelia.flowanalysis.common.precondition.argument.visitor;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.precondition.argument.AllocationArgument;
import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;

/**
 * A visitor class to find out if a given complex argument contains a method call
 * (or constructor call) that matches the specified method call.
 */
public class MethodCallArgumentMatcher extends ArgumentTraverserVisitor {

    private IMethodCall _methodCall;

    private boolean _match;

    public MethodCallArgumentMatcher(IMethodCall methodCall) {
        _methodCall = methodCall;
    }

    public boolean match() {
        return _match;
    }

    private void setMatch(IMethodCall methodCall) {
        // With no call to look for, nothing ever matches and match() stays false.
        if (_methodCall != null) {
            _match = _methodCall.equals(methodCall);
        }
    }

    @Override
    public void visitMethodCallArgument(MethodCallArgument argument) {
        super.visitMethodCallArgument(argument);
        if (!_match) {
            IMethodCall methodCall = argument.getMethodCall();
            setMatch(methodCall);
        }
    }

    @Override
    public void visitAllocationArgument(AllocationArgument argument) {
        if (!_match) {
            // Only the constructor call is compared; unlike visitMethodCallArgument, the inherited
            // handling is not invoked here.
            IMethodCall methodCall = argument.getCtorMethodCall();
            setMatch(methodCall);
        }
    }

}
