/*
 * Builds a display name for the expression it visits: a named variable gives its own name, and a
 * global variable is prefixed with its enclosing type's fully qualified name or its package name.
 * If no handled expression is visited, getName returns "?".
 */
package com.ellelia.flowanalysis.common.precondition.argument.visitor;

import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelType;

/**
 * Get name from simple expression
 */
public class NameSimpleExpressionVisitor extends AbstractExpressionVisitor {

    private String _sName = "?"; //$NON-NLS-1$

    public String getName() {
        return _sName;
    }

    @Override
    public void visitINamedVariable(INamedVariable namedVariable) {
        _sName = namedVariable.getName();
    }

    @Override
    public void visit(GlobalVariable globalVariable) {
        IModelElement enclosingElement = globalVariable.getEnclosingElement();
        if (enclosingElement instanceof IModelType) {
            IModelType type = (IModelType) enclosingElement;
            // For example, a variable count in a type whose fully qualified name is a.b.Counter
            // gives a.b.Counter.count, or a.b.Counter::count when that type is in the cpp dialect.
            _sName = type.getFullyQualifiedName() + getStaticVariableSeparator(enclosingElement) + globalVariable.getName();
        } else if (enclosingElement instanceof IModelPackage) {
            IModelPackage modelPackage = (IModelPackage) enclosingElement;
            _sName = modelPackage.getName() + getStaticVariableSeparator(enclosingElement) + globalVariable.getName();
        } else {
            _sName = globalVariable.getName();
        }
    }

    private static String getStaticVariableSeparator(IModelElement modelElement) {
        // The dialect is read from the enclosing element, not the variable; only the id cpp gets
        // "::", and every other dialect gets a dot.
        if (modelElement.getLanguageDialect().getId().equals("cpp")) { //$NON-NLS-1$
            return "::"; //$NON-NLS-1$
        }
        return "."; //$NON-NLS-1$
    }

}
