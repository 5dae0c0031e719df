/*
 * Builds a SimulationStateSlice from a PathSimulationState by traversing from each tracked region
 * and copying into the slice only what the traversal reaches. The copied parts are regions (as
 * shallow clones), field and array-element bindings, reference locations, index values, binary
 * facts and localized references. _regions maps each source region to its single clone, so a
 * region reached from several roots or paths is cloned once and aliasing is preserved.
 * getRegionsMap exposes that mapping in both directions and only reflects regions cloned by build,
 * so it should be read after build.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.slice;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationStateTraverserVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.LocalizedReference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationStateTraverser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationStateTraverserVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;
import com.ellelia.flowanalysis.common.util.collections.BidirectionalMap11;
import com.ellelia.flowanalysis.common.util.collections.IBidirectionalMap11;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SimulationStateSliceBuilder
{
    /**
     * Created at the start of build; every visitor callback writes into it.
     */
    private SimulationStateSlice _result = null;
    private final PathSimulationState _simulationState;
    private final Iterator<Region> _trackedRegionsIterator;
    /**
     * Maps each source region to its clone in _result and is filled lazily by getSliceRegion.
     */
    private final Map<Region, Region> _regions = new HashMap<Region, Region>();

    public SimulationStateSliceBuilder(Iterator<Region> trackedRegionsIterator, PathSimulationState simulationState)
    {
        _simulationState = simulationState;
        _trackedRegionsIterator = trackedRegionsIterator;
    }

    public static SimulationStateSlice buildSlice(Iterator<Region> trackedRegionsIterator, PathSimulationState simulationState)
    {
        return new SimulationStateSliceBuilder(trackedRegionsIterator, simulationState).build();
    }

    public SimulationStateSlice build()
    {
        _SLICE_BUILDING_PROFILER.start();
        try {
            _result = new SimulationStateSlice(_simulationState.getEnvironment());
            SimulationStateTraverser traverser = new SimulationStateTraverser(_simulationState);
            TraverserVisitor traverserVisitor = new TraverserVisitor();
            while (_trackedRegionsIterator.hasNext()) {
                final Region region = _trackedRegionsIterator.next();
                // One traverser and one visitor serve all roots; initialize is called before each
                // root's traversal, while the region and fact clone caches persist across roots.
                traverserVisitor.initialize();
                traverser.traverse(region, traverserVisitor);
                // When the traversal did not clone the root and the root is not fake, its value is
                // copied so the tracked region still appears in the slice.
                if (!_regions.containsKey(region) && USimulationState.getNotFakeRegion(_simulationState, region) != null) {
                    traverserVisitor.setValue(region, _simulationState.getValue(region));
                }
            }
            return _result;
        }
        finally {
            _SLICE_BUILDING_PROFILER.stop();
        }
    }

    public RegionsMap getRegionsMap()
    {
        // The map is inverted: the slice region becomes the key and the source region the value,
        // which is why RegionsMap.getSliceRegion uses the reverse lookup.
        IBidirectionalMap11<Region, Region> map = BidirectionalMap11.createMapForHostingNElements(_regions.size());
        for (Map.Entry<Region, Region> entry : _regions.entrySet()) {
            map.put(entry.getValue(), entry.getKey());
        }
        return new RegionsMap(map);
    }

    private static final PerformanceMeter _SLICE_BUILDING_PROFILER = UProfiler.getMeter("SimulationStateSliceBuilder.build");

    /**
     * Turns each traversal callback into writes on _result, always going through getSliceRegion so
     * every source region maps to a single clone.
     */
    private final class TraverserVisitor extends SimulationStateTraverserVisitor
    {
        /**
         * Caches the clone of each source fact so that a fact reached more than once is registered
         * as the same clone.
         */
        private final Map<BinaryExpressionFact, BinaryExpressionFact> _facts;

        TraverserVisitor()
        {
            super();
            _facts = new HashMap<BinaryExpressionFact, BinaryExpressionFact>();
        }

        @Override
        public void dropFromReferredRegionToReference(Region referredRegion, Value referenceValue, Region reference)
        {
            // Binds the reference value to the cloned target, then stores that value in the cloned
            // reference region.
            _result.createLocationForReference(referenceValue, getSliceRegion(referredRegion));
            _result.setValue(getSliceRegion(reference), referenceValue);
        }


        private Region getSliceRegion(Region region)
        {
            Region sliceRegion = _regions.get(region);
            if (sliceRegion == null) {
                // The clone is created against _result and cached at once, so later callbacks
                // reuse it instead of making a duplicate.
                sliceRegion = region.shallowClone(_result);
                _regions.put(region, sliceRegion);
            }
            return sliceRegion;
        }

        private BinaryExpressionFact getSliceFact(BinaryExpressionFact fact)
        {
            BinaryExpressionFact sliceFact = _facts.get(fact);
            if (sliceFact == null) {
                sliceFact = fact.shallowClone();
                _facts.put(fact, sliceFact);
            }
            return sliceFact;
        }

        @Override
        public void dropFromFieldToParent(FieldBinding fieldBinding)
        {
            // The containing region of a field binding is cast to StructureRegion; the
            // array-element callback below casts to ArrayRegion in the same way.
            StructureRegion parentRegion = (StructureRegion) getSliceRegion(fieldBinding.getContainingRegion());
            Region fieldRegion = getSliceRegion(fieldBinding.getRegion());
            _result.setFieldRegion(parentRegion, fieldBinding.getSourceField(), fieldRegion);
        }

        @Override
        public void dropFromElementToArray(ArrayElementBinding arrayElementBinding)
        {
            ArrayRegion arrayRegion = (ArrayRegion) getSliceRegion(arrayElementBinding.getContainingRegion());
            Region elementRegion = getSliceRegion(arrayElementBinding.getRegion());
            _result.setArrayElementRegion(arrayRegion, arrayElementBinding.getIndex(), elementRegion);
        }

        @Override
        public void dropFromArrayElementToReferenceToIndex(ArrayElementBinding arrayElementBinding, Region referenceToIndex)
        {
            // Stores the element's index value as the value of the region that refers to that
            // index.
            _result.setValue(getSliceRegion(referenceToIndex), arrayElementBinding.getIndex());
        }

        @Override
        public boolean dropBetweenFactValues(Region from, ISimulationStateTraverserVisitor.FactValueType fromType, Region to, ISimulationStateTraverserVisitor.FactValueType toType, BinaryExpressionFact fact, boolean generateOperation)
        {
            // Each endpoint receives its own side's value from the fact, and the cloned fact is
            // registered. The generateOperation flag is not used, and the method always returns
            // true.
            _result.setValue(getSliceRegion(from), fromType.getValue(fact));
            _result.setValue(getSliceRegion(to), toType.getValue(fact));
            _result.registerNewFact(getSliceFact(fact));
            return true;
        }

        @Override
        public void localizedReferenceReached(LocalizedReference localizedReference, Region region)
        {
            // Binds the localized reference in the slice environment to the clone; the region's
            // value is copied only when it is an UnknownValue.
            _result.getEnvironment().setValue(localizedReference, getSliceRegion(region));
            Value value = _simulationState.getValue(region);
            if (value instanceof UnknownValue) {
                setValue(region, value);
            }
        }

        public void setValue(Region region, Value value)
        {
            _result.setValue(getSliceRegion(region), value);
        }
    }

    /**
     * Two-way lookup between the source regions and the slice regions recorded by a builder.
     */
    public final static class RegionsMap
    {
        private final IBidirectionalMap11<Region, Region> _regionsMap;

        RegionsMap(IBidirectionalMap11<Region, Region> regionsMap)
        {
            _regionsMap = regionsMap;
        }

        public Region getSliceRegion(Region sourceRegion)
        {
            return _regionsMap.getKey(sourceRegion);
        }

        public Region getSourceRegion(Region sliceRegion)
        {
            return _regionsMap.get(sliceRegion);
        }

        public Set<Region> getSliceRegions(Collection<Region> sourceRegions)
        {
            // Source regions that have no clone are skipped, and duplicates collapse, so the
            // result can be smaller than the input.
            Set<Region> result = UCollection.createHashSet(sourceRegions.size());
            for (final Region region : sourceRegions) {
                final Region sliceRegion = getSliceRegion(region);
                if (sliceRegion != null) {
                    result.add(sliceRegion);
                }
            }
            return result;
        }

        @Override
        public String toString()
        {
            return _regionsMap.toString();
        }
    }
}
