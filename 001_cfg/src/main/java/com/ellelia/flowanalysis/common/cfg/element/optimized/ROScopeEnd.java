package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.id.UCfeIds;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;

/**
 * Optimized version of {@link com.ellelia.flowanalysis.common.cfg.element.ScopeEnd}.
 */
public class ROScopeEnd extends ROScopeBoundary implements IScopeEnd {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance of this class, used for deserialization.
     */
    public ROScopeEnd() {
        super();
    }

    /**
     * Converts {@link IScopeEnd} element to
     * its optimized copy.
     *
     * @param source
     *            source element, must not be <code>null</code>
     */
    public ROScopeEnd(IScopeEnd source) {
        super(source);
    }


    @Override
    public void accept(ICfgElementVisitor visitor) {
        // Visitor dispatch uses the concrete type so the scope-end overload is selected.
        visitor.visit(this);
    }

    @Override
    public void accept(IPathElementVisitor visitor) {
        visitor.visit(this);
    }


    @Override
    public int getId() {
        // A fixed id: every scope end has the same id whatever its scope, and it differs from
        // scope start's 32.
        return UCfeIds.ID_SCOPE_END; 
    }
}
