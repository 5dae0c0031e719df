package com.ellelia.flowanalysis.common.precondition.argument.visitor;

import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;

import java.util.ArrayList;
import java.util.List;

/**
 * A visitor class to collect all the method call arguments in an argument tree.
 */
public class MethodCallArgumentCollector extends ArgumentTraverserVisitor {

    /**
     * The list keeps growing across calls to accept and the getter returns the live list. Reusing
     * an instance mixes results from several trees.
     */
    private List<MethodCallArgument> _methodCalls = new ArrayList<>();

    public List<MethodCallArgument> getMethodCalls() {
        return _methodCalls;
    }

    @Override
    public void visitMethodCallArgument(MethodCallArgument argument) {
        // Nested calls are collected before this one, so the list ends up in post-order, with the
        // innermost calls first.
        super.visitMethodCallArgument(argument);
        _methodCalls.add(argument);
    }

}
