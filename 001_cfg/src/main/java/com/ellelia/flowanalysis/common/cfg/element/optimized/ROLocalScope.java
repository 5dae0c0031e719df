/*
 * Holds a local scope's variables and points each of them back at this scope on construction. The
 * array is kept as passed, not copied, so later changes by the caller show through. The variables
 * are written under the vars key after the parent's scope data.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.scope.LocalScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public class ROLocalScope extends LocalScope
{
    private static final long serialVersionUID = 1L;

    private IScopedVariable[] _variables = null;

    private static final String _VARS = "vars";

    public ROLocalScope() {
    }

    public ROLocalScope( IModelMethod method, VariableVisibilityScope enclosingScope, IScopedVariable[] variables ) {
        super( method, enclosingScope );
        _variables = variables;
        // Sets each variable's scope to this one. A null array or a null element throws
        // NullPointerException here.
        for( int i = 0; i < _variables.length; i++ ) {
            _variables[i].setScope( this );
        }
    }

    @Override
    public IScopedVariable[] getMembers() {
        return _variables;
    }

    @Override
    public void setMembers( IScopedVariable[] aVariables ) {
        _variables = aVariables;
    }

    @Override
    public void processScope( ICfgProcessor writer ) {
        super.processScope( writer );
        writer.processExprArray( _variables, _VARS );
    }

    @Override
    public void readScope( ICfgReadProcessor reader ) {
        _variables = reader.readExpressionArray( _VARS, IScopedVariable.class );
        super.readScope( reader );
    }

}
