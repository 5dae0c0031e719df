package com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped;

import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.NamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Represents a NamedVariable enclosed in a VariableVisibilityScope.
 */
public abstract class ScopedVariable extends NamedVariable implements IScopedVariable {
    private static final long serialVersionUID = 1L;

    /** VariableVisibilityScope where the variable was declared */
    public VariableVisibilityScope _scope;

    /**
     * Creates a ScopedVariable object by reading the data from the specified reader
     *
     * @param reader Data reader
     */
    protected ScopedVariable( ICfgReadProcessor reader ) {
        // The scope is not read here, so a deserialized variable has a null scope until setScope
        // is called.
        super( reader );
    }

    /**
     * Creates a new ScopedVariable object
     *
     * @param type Type of the variable
     * @param name Name of the variable
     * @param scope Scope where the variable has been defined
     * @param flags Integer representing the flags of the variable
     */
    protected ScopedVariable( IModelGeneralType type, String name, VariableVisibilityScope scope, long flags ) {
        super( type, name, flags );
        _scope = scope;
    }

    /**
     * @see IScopedVariable#getScope()
     */
    public final VariableVisibilityScope getScope() {
        return _scope;
    }

    public final void setScope( VariableVisibilityScope scope ) {
        _scope = scope;
    }

    /**
     * Scoped variables are not cached, so deserialization keeps this instance and only re-interns
     * its name.
     */
    protected Object readResolve() {
        internName();
        return this;
    }
}
