/*
 * Walks an argument tree and records whether any array initializer appears in it, except inside
 * the argument lists of method calls. The flag starts false and is only ever set, so a reused
 * checker keeps reporting true.
 */
package com.ellelia.flowanalysis.common.precondition.argument.visitor;

import com.ellelia.flowanalysis.common.precondition.argument.ArrayInitArgument;
import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.TypedArgument;

/**
 * A visitor to check for the existence of array initializers inside a possible argument tree.
 */
public class ArrayInitArgumentChecker extends ArgumentTraverserVisitor {
    
    private boolean _bFoundArrayInitArgument;
    
    public boolean foundArrayInitArgument() {
        return _bFoundArrayInitArgument;
    }
    
    @Override
    public void visitArrayInitArgument(ArrayInitArgument argument) {
        super.visitArrayInitArgument(argument);
        _bFoundArrayInitArgument = true;
    }
    
    @Override
    public void visitMethodCallArgument(MethodCallArgument argument) {
        // skip arguments
        TypedArgument targetObjArg = argument.getParent();
        if (targetObjArg != null) {
            // Only the call's parent, the target object, is visited; when the parent is null, the
            // visit of this call ends here.
            targetObjArg.accept(this);
        }
    }
    
}
