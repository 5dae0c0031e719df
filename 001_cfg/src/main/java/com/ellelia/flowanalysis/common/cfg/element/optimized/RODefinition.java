/*
 * Stores a single-variable assignment: the defined variable, unwrapped from any VariableWrapper
 * when copied, plus a one-element array holding it for the defined-variables accessor. The array
 * is transient. It is rebuilt whenever the variable is set: in the copy constructor, after Java
 * deserialization and after reading from a processor, so both views stay in step. The variable is
 * written and read under its own key, after the superclass fields.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;

import java.io.IOException;
import java.io.ObjectInputStream;

public class RODefinition extends ROAbstractDefinition implements ISimpleAssignment
{
    private static final long serialVersionUID = 8777866724010810442L;

    private ILValue _definedVariable = null;
    /**
     * Not serialized and always rebuilt from _definedVariable. It must be reset wherever that
     * field changes.
     */
    private transient ILValue[] _definedVariables;

    private static final String _DEFINED_VARIABLE = "definedVar";

    public RODefinition() {}

    @Override
    public void readControlFlowElement( ICfgReadProcessor reader ) {
        super.readControlFlowElement( reader );
        _definedVariable = (ILValue)reader.readExpression( _DEFINED_VARIABLE );
        _definedVariables = new ILValue[] {_definedVariable};
    }

    public RODefinition( ISimpleAssignment source ) {
        super( source, source );
        _definedVariable = (ILValue)VariableWrapper.unwrap( source.getDefinedVariable() );
        _definedVariables = new ILValue[] {_definedVariable};
    }

    @Override
    public void accept( ICfgElementVisitor visitor ) {
        visitor.visit( this );
    }

    @Override
    public void accept( IPathElementVisitor visitor ) {
        visitor.visit( this );
    }

    @Override
    public int getId() {
        // XOR of the variable's id and the defining expression's id. Equal ids cancel: 4 and 4
        // give 0, while 6 and 3 give 5. Both must be non-null, or this throws.
        return _definedVariable.getId() ^ getDefiningExpression().getId();
    }

    @Override
    public ILValue getDefinedVariable() {
        return _definedVariable;
    }

    @Override
    public ILValue[] getDefinedVariables() {
        return _definedVariables;
    }

    private void readObject( java.io.ObjectInputStream in ) throws IOException, ClassNotFoundException {
        // Restores the serialized fields first, so that _definedVariable is set before the
        // transient array is rebuilt from it.
        in.defaultReadObject();
        _definedVariables = new ILValue[] {_definedVariable};
    }

    @Override
    public void processControlFlowElement( ICfgProcessor writer ) {
        super.processControlFlowElement( writer );
        writer.processExpr( _definedVariable, _DEFINED_VARIABLE );
    }
}
