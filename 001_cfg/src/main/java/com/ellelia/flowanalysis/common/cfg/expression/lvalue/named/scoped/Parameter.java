package com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped;

import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.scope.ParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.messages.UMessageFormatter;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UFlags;

/**
 * Represents a parameter of a method / function.
 */
public class Parameter extends ScopedVariable implements IParameter {
    private static final long serialVersionUID = 1L;

    /** Index of the parameter. */
    private final int _index;

    /**
     * Creates a Parameter object by reading the data from the specified reader
     *
     * @param reader CfgReader used to read the primitive data (should not be
     * <code>null</code>)
     */
    public Parameter( ICfgReadProcessor reader ) {
        super( reader );
        _index = reader.readInt( _INDEX );
    }

    /**
     * Creates a new Parameter object.
     *
     * @param type Type of the parameter.
     * @param sName Name of the parameter.
     * @param scope Scope of the parameter.
     * @param index Index of the parameter.
     */
    public Parameter( IModelGeneralType type, String sName, ParameterScope scope, int index ) {
        this( type, sName, scope, 0l, index );
    }

    /**
     * Creates a new Parameter object.
     *
     * @param type Type of the parameter.
     * @param sName Name of the parameter.
     * @param scope Scope of the parameter.
     * @param flags Flags of the variable.
     * @param index Index of the parameter.
     */
    public Parameter( IModelGeneralType type, String sName, ParameterScope scope, long flags, int index ) {
        super( type, sName, scope, flags );
        _index = index;
    }

    public int getIndex() {
        return _index;
    }

    /**
     * @see com.ellelia.flowanalysis.common.cfg.expression.INamedVariable#getId()
     */
    @Override
    public int getId() {
        // The id depends on the type name and the index and ignores the parameter name, so
        // parameters of the same type at the same index share an id.
        return getType().getName().hashCode() + _index;
    }

    /**
     * A parameter can be anonymous (empty name). In that case a name is
     * formatted from the method and the parameter index.
     */
    @Override
    public String getName() {
        // Anonymous parameters get a generated name. A non-negative index is shifted to one-based,
        // so index 0 is shown as 1, while a negative index is passed through unchanged.
        String sName = super.getName();
        // Parameter is anonymous.
        return ("").equals( sName )
            ? UMessageFormatter.formatParameterName( ((ParameterScope)this.getScope()).getMethod(), this._index < 0
                ? this._index
                : this._index + 1 )
            : sName;
    }

    /**
     * Processes the specified writer, inserting the Parameter
     * properties into it.
     *
     * @param writer CfgWriter that will store the scoped variable data (should not
     * be <code>null</code>)
     */
    @Override
    public void processExpression( ICfgProcessor writer ) {
        super.processExpression( writer );
        // The index is written after the superclass data, matching the read order in the reader
        // constructor.
        writer.processInt( _index, _INDEX );
    }

    @Override
    public void accept( IExpressionVisitor visitor ) {
        visitor.visit( this );
    }

    /**
     * Marks the parameter as passed by rvalue reference.
     */
    public void setPassedByRValueReference() {
        // Sets bit 52 of the flags. The flag is added on top of the existing flags and is never
        // cleared here.
        this._flags |= UFlags.L_FLAG_PASSED_BY_RVALUE_REF;
    }

    private static final String _INDEX = "index"; //$NON-NLS-1$
}
