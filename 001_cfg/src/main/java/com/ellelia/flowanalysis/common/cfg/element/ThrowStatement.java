/*
 * Models a throw as a terminal control flow statement that holds the thrown value. The thrown
 * value supplies both the single thrown type and the accessed values. It can be swapped with
 * setThrownValue after construction, and both derived results then follow the current value.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Represents an exception throwing in control flow. The statement always leads to the end of the acceptable control
 * flow. The object includes the instance of the throw expression
 */
public class ThrowStatement extends ControlFlowTerminalStatement implements IThrowStatement {

    /** Version identifier used for object serialization. */
    private static final long serialVersionUID = 1L;

    private ITyped _thrownValue = null;

    public ThrowStatement(
        final SourceLocation containingLocation,
        final ITyped thrownValue,
        final ChangeableBlock containingBlock) {
        super(containingLocation, containingBlock);
        _thrownValue = thrownValue;
    }

    @Override
    public void accept(ICfgElementVisitor visitor) {
        visitor.visit(this);
    }
    
    @Override
    public void accept(IPathElementVisitor visitor) {
        visitor.visit(this);
    }

    public final ITyped getThrownValue() {
        return _thrownValue;
    }

    public final void setThrownValue(final ITyped thrownValue) {
        _thrownValue = thrownValue;
    }
    
    @Override
    public IModelGeneralType[] getThrownTypes() {
        // Always yields exactly one type, the type of the current thrown value, so the thrown
        // value must be non-null when this is called.
        return new IModelGeneralType[] { _thrownValue.getType() };
    }
    
    @Override
    public final ISimpleExpression[] getAccessedValues() {
        // Delegates to the thrown value, so the values this throw reads are those the thrown
        // expression itself reads.
        return _thrownValue.getValues();
    }

}
