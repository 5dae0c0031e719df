/*
 * Collects the argument it is handed when it is a method call or a New array element access, and
 * ignores every other kind. The empty defaults do not descend into children, so only the argument
 * passed to accept is considered.
 */
package com.ellelia.flowanalysis.common.precondition.argument.visitor;

import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;
import com.ellelia.flowanalysis.common.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;

import java.util.ArrayList;
import java.util.List;

public class TopLevelTraceArgumentCollectorVisitor extends ArgumentVisitor implements IArgumentCollectorVisitor {

    private List<Argument> _result = new ArrayList<>();

    @Override
    public void visitMethodCallArgument(MethodCallArgument argument) {
        _result.add(argument);
    }

    @Override
    public void visitArrayElementAccessArgumentNew(ArrayElementAccessArgumentNew argument) {
        _result.add(argument);
    }

    @Override
    public List<Argument> getArguments() {
        // The field's own list is returned, so entries accumulate across visits.
        return _result;
    }

}
