/*
 * Holds the variables of one visibility scope and is sized from that scope's member count. It
 * frees its regions with SimulationState.removeRegionWithReference in place of the default
 * removal.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;

public abstract class ScopeVariables extends RemovableModifiableFlatSimpleLValueTable implements IRemovableSimpleLValueTable {

    private final VariableVisibilityScope _scope;

    protected ScopeVariables(VariableVisibilityScope scope) {
        // A scope with three members starts the table at size three.
        super(scope.getMembers().length);
        _scope = scope;
    }

    public final VariableVisibilityScope getScope() {
        return _scope;
    }

    /**
     * Subclasses supply the table of the surrounding scope.
     */
    public abstract ScopeVariables getEnclosing();
    
    @Override
    protected void removeRegion(Region region, ISimulationContext context) {
        SimulationState.removeRegionWithReference(region, context);
    }
}
