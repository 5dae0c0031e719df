package com.ellelia.flowanalysis.common.cfg.expression.lvalue.named;

import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.SimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.util.text.UString;

/**
 * Represents a variable that has a name.
 */
public class NamedVariable extends SimpleLValue implements INamedVariable {
    private static final long serialVersionUID = 1L;

    /** Name of the variable */
    private String _name;
    /** Flags for the variable */
    protected long _flags;

    /**
     * Creates a NamedVariable object by reading the data from the specified reader
     *
     * @param reader input data reader
     */
    public NamedVariable( ICfgReadProcessor reader ) {
        super( reader );
        _name = reader.readString( _NAME );
        _flags = reader.readLong( _FLAGS );
    }

    /**
     * Creates a new NamedVariable object
     *
     * @param type Type of the variable
     * @param name Name of the variable
     * @param flags Integer representing the flags of the variable
     */
    protected NamedVariable( IModelGeneralType type, String name, long flags ) {
        super( type );
        // The empty string is kept as a literal and not interned, and Parameter treats an empty
        // name as an anonymous parameter.
        _name = ( ("").equals( name ) ? "" : UString.weakIntern( name ) ); //$NON-NLS-1$
        _flags = flags;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public int getId() {
        // The name is mixed into the id, so two variables that share a base id but have different
        // names usually get different ids.
        return super.getId() ^ getName().hashCode();
    }

    /**
     * Returns the name of the variable.
     *
     * @return The variable name as a String.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Interns the name weakly.
     */
    protected void internName() {
        // The name is interned again after deserialization or caching, so equal names share one
        // string instance.
        _name = UString.weakIntern( _name );
    }

    /**
     * @see INamedVariable#getFlags()
     */
    public long getFlags() {
        return _flags;
    }

    /**
     * Processes the NamedVariable object, writing the data into the specified
     * writer
     *
     * @param writer CfgWriter where the variable data will be stored (should
     * not be <code>null</code>)
     */
    @Override
    public void processExpression( ICfgProcessor writer ) {
        super.processExpression( writer );
        // The name and flags are written after the superclass data, and the reader constructor
        // reads them back in the same order. The two orders must stay in step.
        writer.processString( _name, _NAME );
        writer.processLong( _flags, _FLAGS );
    }

    @Override
    public void accept( IExpressionVisitor visitor ) {
        visitor.visitINamedVariable( this );
    }

    static public final NamedVariable[] EMPTY = new NamedVariable[ 0 ];

    private static final String _NAME = "name"; //$NON-NLS-1$
    private static final String _FLAGS = "flags"; //$NON-NLS-1$
}
