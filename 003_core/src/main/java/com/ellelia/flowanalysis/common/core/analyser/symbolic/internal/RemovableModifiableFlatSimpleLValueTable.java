/*
 * On free, the table visits every variable-region pair it holds and passes each region to
 * removeRegion. By default, removeRegion deletes the region through SimulationState.removeRegion.
 * Subclasses can change only that removal step and keep the traversal.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ModifiableFlatSimpleLValueTable;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;

/**
 * 
 * Simple L-value table that removes the regions of all its entries when freed.
 * 
 */
public class RemovableModifiableFlatSimpleLValueTable extends ModifiableFlatSimpleLValueTable implements IRemovableSimpleLValueTable {
    
    public RemovableModifiableFlatSimpleLValueTable(int initialSize) {
        super(initialSize);
    }
    
    @Override
    public void free(final ISimulationContext context) {
        visitSimpleLValueRegionPairs(new ISimpleLValueRegionVisitor() {
            
            @Override
            public void visit(ISimpleLValue variable, Region region) {
                // The qualified this reaches the enclosing table from inside the anonymous
                // visitor, and the call dispatches virtually, so a subclass override of
                // removeRegion is the one used.
                RemovableModifiableFlatSimpleLValueTable.this.removeRegion(region, context);
            }
        });
    }

    /**
     * Subclasses can override for different "removal" semantics.
     */
    protected void removeRegion(Region region, ISimulationContext context) {
        SimulationState.removeRegion(region, context);
    }
}
