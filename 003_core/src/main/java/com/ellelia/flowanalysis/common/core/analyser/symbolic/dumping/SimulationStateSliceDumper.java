/*
 * Dumps a simulation state slice and labels each region by the source region it was sliced from,
 * not by its own identifier. getDump must be called to set the regions map before the inherited
 * output hooks run; until then, region labels fall back to the superclass form. The dump lists the
 * sorted source regions, then the RVM, regions, references, global simple lvalues and call stack
 * sections, in that fixed order.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping;

import com.ellelia.flowanalysis.common.cfg.dumper.LValueDumper;
import com.ellelia.flowanalysis.common.cfg.id.comparator.IdentifiableComparator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.slice.SimulationStateSlice;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.slice.SimulationStateSliceBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SimulationStateSliceDumper extends AbstractSimulationStateDumper {

    /**
     * Maps slice regions back to source regions; it is null until the first getDump call and is
     * kept afterwards.
     */
    private SimulationStateSliceBuilder.RegionsMap _regionsMap = null;

    public SimulationStateSliceDumper(LValueDumper dumper) {
        super(dumper);
    }

    public String getDump(final SimulationStateSlice simulationState,
                          final SimulationStateSliceBuilder.RegionsMap regionMap,
                          List<Region> sortedSliceRegions) {
        // The map is stored first because the comparator below and getRegionShortDump both read
        // it.
        _regionsMap = regionMap;
        this.initialize(simulationState);

        // Regions are ordered by the identifier of their source region; this sorts the list that
        // getRegions() returns in place.
        Collections.sort(this.getRegions(), new Comparator<Region>() {

            public int compare(Region o1, Region o2) {
                Region sourceRegion1 = SimulationStateSliceDumper.this._regionsMap.getSourceRegion(o1);
                Region sourceRegion2 = SimulationStateSliceDumper.this._regionsMap.getSourceRegion(o2);
                return IdentifiableComparator.INSTANCE.compare(sourceRegion1, sourceRegion2);
            }

        });

            Collection<String> result = new ArrayList<String>();

        // Sorts the caller's list in place, so the caller sees it reordered after the call.
        Collections.sort(sortedSliceRegions, IdentifiableComparator.INSTANCE);
        result.add("Source regions: " + sortedSliceRegions); //$NON-NLS-1$

        result.addAll(this.getRVMStrings());
        result.addAll(this.getRegionsStrings());
        result.addAll(this.getReferencesStrings());
        result.addAll(this.getGlobalSimpleLValuesStrings());
        result.addAll(this.getCallStackStrings());

        return toString(result);
    }

    @Override
    protected String getRegionShortDump(Region region) {
        if (this._regionsMap == null) {
            return super.getRegionShortDump(region);
        }

        Region sourceRegion = this._regionsMap.getSourceRegion(region);

        // Once a map is present, a region whose source region has id 12 prints as R12.
        return String.valueOf('R') + sourceRegion.getId();
    }

    @Override
    protected Collection<String> getMethodVariablesStrings(IMethodVariables methodVariables) {
        // Unlike the full state dumper, the slice prints one captioned block of simple lvalue
        // mappings per method, with no returned value and no scope chain.
        return format("Method '" + methodVariables.getMethod().getName() + "':", //$NON-NLS-1$ //$NON-NLS-2$
                      getSimpleLValueMappings(methodVariables));
    }

    @Override
    protected IEnvironment getEnvironment() {
        // The slice carries its own environment, so no lvalue table cast is needed here.
        return ((SimulationStateSlice) this.getSimulationState()).getEnvironment();
    }
}
