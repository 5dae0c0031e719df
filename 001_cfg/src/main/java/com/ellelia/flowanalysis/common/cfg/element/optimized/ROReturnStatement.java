/*
 * Holds a return step of the control flow graph in compact form. The returned value, if there is
 * one, is stored as the single entry of the accessed-values array that is handed to the
 * ROControlFlowElement base, and getReturnedValue reads it back from there. Values from the source
 * pass through VariableWrapper.unwrap or unwrapAll before they are stored. The element reports
 * itself as its own graph element and declares no thrown types.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.id.UCfeIds;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Optimized version of {@link com.ellelia.flowanalysis.common.cfg.element.ReturnStatement}.
 */
public final class ROReturnStatement extends ROControlFlowElement implements IReturnStatement {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance of this class, used for deserialization.
     */
    public ROReturnStatement() {
        super();
    }

    /**
     * Converts {@link IReturnStatement} element to
     * its optimized copy.
     *
     * @param source
     *            source element, must not be <code>null</code>
     */
    public ROReturnStatement(IReturnStatement source) {
        // A return without a value maps to USimpleExpression.EMPTY, giving an accessed-values
        // array of length zero. Otherwise the array has exactly one entry, the unwrapped returned
        // value, which getReturnedValue relies on.
        super(source, 
                source.getReturnedValue() == null ? USimpleExpression.EMPTY 
                : new ISimpleExpression[] {VariableWrapper.unwrap(source.getReturnedValue())},
                VariableWrapper.unwrapAll(source.getAdditionalAccessedValues()));
    }

    @Override
    public void accept(ICfgElementVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void accept(IPathElementVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public ISimpleExpression getReturnedValue() {
        // Reverses the constructor mapping: an empty array means there is no returned value, so
        // this returns null instead of reading past the end.
        final ISimpleExpression[] aAccessedValues = getAccessedValues();
        return aAccessedValues.length == 0 ? null : aAccessedValues[0];
    }

    @Override
    public int getId() {
        // The return id is the base id shifted by the fixed SUBID_RETURN offset.
        return UCfeIds.SUBID_RETURN + super.getId();
    }

    @Override
    public final IControlFlowElement getCfgElement() {
        return this;
    }

    @Override
    public IModelGeneralType[] getThrownTypes() {
        return IModelGeneralType.EMPTY;
    }

}
