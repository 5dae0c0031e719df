/*
 * Represents a no-op as a flow element with no accessed values and no thrown types, and is its own
 * element for path visitors. Every instance reports the fixed id ID_NOP rather than the XOR of its
 * accessed values, which would be 0 for the empty array.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.INoOp;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.id.UCfeIds;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public class RONoOp extends ROSimpleFlowElement implements INoOp
{
    private static final long serialVersionUID = 1L;

    /** deserialization */
    public RONoOp() {

    }

    public RONoOp( INoOp source ) {
        super( source, USimpleExpression.EMPTY );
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
        return UCfeIds.ID_NOP;
    }

    @Override
    final public IControlFlowElement getCfgElement() {
        return this;
    }

    @Override
    public IModelGeneralType[] getThrownTypes() {
        return IModelGeneralType.EMPTY;
    }
}
