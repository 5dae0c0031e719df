package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;

/**
 * Optimized version of {@link com.ellelia.flowanalysis.common.cfg.element.ReleaseLockElement}.
 */
public class ROReleaseLockElement extends ROSynchElement implements IReleaseLockElement {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance of the class, used for deserialization.
     */
    public ROReleaseLockElement() {
        super();
    }

    /**
     * Converts {@link IReleaseLockElement} element to
     * its optimized copy.
     *
     * @param source
     *            source element, must not be <code>null</code>
     */
    public ROReleaseLockElement(IReleaseLockElement source) {
        // The lock expression and the original locked expression are copied by ROSynchElement;
        // this class adds no state of its own.
        super(source);
    }

    @Override
    public void accept(ICfgElementVisitor visitor) {
        // Dispatches with the static type ROReleaseLockElement, so the visitor's release-lock
        // overload is chosen at compile time rather than a generic element overload.
        visitor.visit(this);
    }
    
    @Override
    public void accept(IPathElementVisitor visitor) {
        visitor.visit(this);
    }

}
