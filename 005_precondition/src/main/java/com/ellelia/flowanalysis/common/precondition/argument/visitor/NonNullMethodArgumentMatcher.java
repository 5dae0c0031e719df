/*
 * Checks whether a visited method call argument matches the given method matcher; other kinds fall
 * to empty defaults and leave the result unchanged.
 */
package com.ellelia.flowanalysis.common.precondition.argument.visitor;

import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;

public class NonNullMethodArgumentMatcher extends ArgumentVisitor {
    private final AbstractMethodMatcher _matcher;
    private boolean _matched;

    public NonNullMethodArgumentMatcher(AbstractMethodMatcher matcher) {
        _matcher = matcher;
    }

    @Override
    public void visitMethodCallArgument(MethodCallArgument argument) {
        // Each visit overwrites the result, so it reflects the last call visited.
        _matched = argument.match(_matcher);
    }
    
    public boolean isNonNullMethodArgument() {
        return _matched;
    }
}
