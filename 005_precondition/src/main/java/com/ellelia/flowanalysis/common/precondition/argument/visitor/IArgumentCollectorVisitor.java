/*
 * Visitor that gathers arguments as it visits; getArguments returns what it has gathered so far.
 */
package com.ellelia.flowanalysis.common.precondition.argument.visitor;

import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;

import java.util.List;

public interface IArgumentCollectorVisitor extends IArgumentVisitor {
    public List<Argument> getArguments();
}
