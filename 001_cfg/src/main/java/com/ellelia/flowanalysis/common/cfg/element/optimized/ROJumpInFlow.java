/*
 * Represents a jump as a flow element with no accessed values. Every instance reports the same
 * fixed id, so ids cannot tell two jumps apart. It throws no types and is its own element for path
 * visitors.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.id.UCfeIds;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public class ROJumpInFlow extends ROSimpleFlowElement implements IJumpInFlow
{
    private static final long serialVersionUID = 1L;

    public ROJumpInFlow() {
    }

    public ROJumpInFlow( IJumpInFlow source ) {
        // With no accessed values, the parent's XOR id would be 0; getId replaces it with the
        // fixed jump id.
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
        return UCfeIds.SUBID_JUMP;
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
