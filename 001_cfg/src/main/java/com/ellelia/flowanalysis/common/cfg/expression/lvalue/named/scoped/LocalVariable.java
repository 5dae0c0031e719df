package com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped;

import com.ellelia.flowanalysis.common.cfg.expression.scope.LocalScope;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Represents a local variable enclosed in a local scope.
 */
public class LocalVariable extends ScopedVariable {
    /**
     * Local variables are not canonicalized through a cache, so each instance is distinct even
     * when its name and scope match another.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new LocalVariable object by reading the data from the specified reader
     *
     * @param reader input primitive data reader
     */
    public LocalVariable( ICfgReadProcessor reader ) {
        super( reader );
    }

    /**
     * Creates a new LocalVariable Object.
     *
     * @param type Type of the variable.
     * @param sName Name of the variable.
     * @param scope Scope where the local variable has been defined.
     * @param flags Flags of the variable.
     */
    public LocalVariable( IModelGeneralType type, String sName, LocalScope scope, long flags ) {
        // The scope is kept only in memory and is not serialized by this class.
        super( type, sName, scope, flags );
    }

    /**
     * Processes the specified writer, inserting the primitive
     * data representing the LocalVariable.
     *
     * @param writer CfgWriter that will store the primitive data (should not be
     * <code>null</code>)
     */
    @Override
    public void processExpression( ICfgProcessor writer ) {
        // Writes only what ScopedVariable writes, because there is no extra state to add.
        super.processExpression( writer );
    }

    @Override
    public void accept( IExpressionVisitor visitor ) {
        visitor.visit( this );
    }

    static public final LocalVariable[] EMPTY = new LocalVariable[ 0 ];
}
