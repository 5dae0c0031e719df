package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.id.UCfeIds;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;

/**
 * Optimized version of {@link com.ellelia.flowanalysis.common.cfg.element.ScopeStart}.
 */
public class ROScopeStart extends ROScopeBoundary implements IScopeStart {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance of this class, used for deserialization.
     */
    public ROScopeStart() {
        super();
    }

    /**
     * Converts {@link IScopeStart} element to
     * its optimized copy.
     *
     * @param source
     *            source element, must not be <code>null</code>
     */
    public ROScopeStart(IScopeStart source) {
        super(source);
    }


    @Override
    public void accept(ICfgElementVisitor visitor) {
        // Visitor dispatch uses the concrete type so the scope-start overload is selected.
        visitor.visit(this);
    }

    @Override
    public void accept(IPathElementVisitor visitor) {
        visitor.visit(this);
    }


    @Override
    public int getId() {
        // A fixed id: every scope start has the same id whatever its scope, and it differs from
        // scope end's 64.
        return UCfeIds.ID_SCOPE_START; 
    }

}
