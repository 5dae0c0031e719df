/*
 * Wraps a deallocation as a flow element whose only accessed value is the freed object.
 * getDeallocatedObject reads that object back from index 0 of the accessed values, after
 * initialize has swapped them for storage expressions. The element throws no types and is its own
 * element for path visitors.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public class RODeallocation extends ROSimpleFlowElement implements IDeallocation
{
    private static final long serialVersionUID = 1L;

    /** for deserialize */
    public RODeallocation() {
    }

    public RODeallocation( IDeallocation source ) {
        // A one-element array, because getDeallocatedObject expects the freed object at index 0.
        super( source, new ISimpleExpression[] {source.getDeallocatedObject()} );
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
    public ITyped getDeallocatedObject() {
        // The cast holds only while the accessed values still hold the deallocated object set by
        // the constructor.
        return (ITyped)getAccessedValues()[0];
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
