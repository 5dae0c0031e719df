/*
 * Holds a symbolic simulation state restricted to a subset of regions, with a SliceEnvironment
 * wrapping the source environment as its variable table. Equality is structural: SliceComparer
 * compares the globals, then each call-stack frame in order, and for every variable pairs the two
 * regions and walks their values, reference targets, structure sub-regions and array elements. A
 * pairing map records which slice-2 region each slice-1 region was matched with, so cycles
 * terminate and shared regions must be matched consistently. hashCode uses only the variable names
 * per stack frame, which stays consistent with equals because equal slices hold the same variables
 * in each frame.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.slice;

import com.ellelia.flowanalysis.common.cfg.dumper.LValueDumper;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Environment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ILocation;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueTable;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SliceEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping.SimulationStateSliceDumper;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SimulationState slice containing only the regions needed for comparing or other operations
 */
public final class SimulationStateSlice extends AbstractSimulationState
{
    /**
     * Serves as the slice's variable table: getSimpleLValueTable and getEnvironment both return
     * this same object.
     */
    private final SliceEnvironment _environment;

    /**
     * Construct slice for the given environment
     */
    public SimulationStateSlice(Environment environment)
    {
        _environment = new SliceEnvironment(environment);
        // The inherited fact map starts empty; facts are added later through registerNewFact.
        _valueFactsMap = new MultiMap<>();
    }

    @Override
    public ISimpleLValueTable getSimpleLValueTable()
    {
        return _environment;
    }

    public SliceEnvironment getEnvironment()
    {
        return _environment;
    }

    @Override
    public int hashCode()
    {
        // Each frame adds the hash codes of its variables and is then multiplied by 31, so order
        // inside a frame does not matter but frame order does. For frames {a} and {b}: 1 becomes
        // (1+ha)*31, then ((1+ha)*31+hb)*31. Globals and region contents are ignored, and int
        // overflow simply wraps.
        final ArrayList<IMethodVariables> stackVariables = _environment.getCallsStackVariables();
        SimpleLValueTableHashCodeCalculator hashCodeCalculator = new SimpleLValueTableHashCodeCalculator();
        final int size = stackVariables.size();
        for (int i = 0; i < size; ++i) {
            stackVariables.get(i).visitSimpleLValueRegionPairs(hashCodeCalculator);
            hashCodeCalculator.shiftHashCode();
        }
        return hashCodeCalculator.getHashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == null) {
            return false;
        }
        if (other.getClass() != SimulationStateSlice.class) { // comparing only to the same class
            return false;
        }
        // A new comparer is needed on each call because its region-pairing map fills up during one
        // comparison.
        return new SliceComparer(this, (SimulationStateSlice) other).areEqual();
    }

    @Override
    protected ILocation createLocation(final Region referenceTarget, Value referenceValue)
    {
        // Only the target region is kept; the reference value passed in is not stored in the
        // location.
        return new ILocation()
        {
            @Override
            public Region getReferenceTarget()
            {
                return referenceTarget;
            }
        };
    }

    /**
     * Sums the sizes of three inherited maps. A region listed in more than one map is counted more
     * than once, so this may overcount. It is used only as the initial capacity of the comparer's
     * pairing map.
     */
    int getRegionsCountUpperBound()
    {
        return (this._regionValueMap.size() + this._subRegionBindingMap.size() + this._referenceLocationMap.size());
    }

    @Override
    public String toString()
    {
        SimulationStateSliceDumper SimulationStateSliceDumper = new SimulationStateSliceDumper(new LValueDumper(true));
        return SimulationStateSliceDumper.getDump(this);
    }

    private static final class SimpleLValueTableHashCodeCalculator implements ISimpleLValueRegionVisitor
    {
        private int _code;

        SimpleLValueTableHashCodeCalculator()
        {
            _code = 1;
        }

        @Override
        public void visit(ISimpleLValue variable, Region region)
        {
            // Only the variable contributes; the bound region is ignored so that hashing needs no
            // walk of the region graph.
            _code += variable.hashCode();
        }

        public void shiftHashCode()
        {
            _code *= 31;
        }

        public int getHashCode()
        {
            return _code;
        }
    }

    /**
     * Used once per equals call. _comparedRegions maps each region of the first slice to the
     * region of the second slice it was first paired with.
     */
    private static class SliceComparer
    {
        private final SimulationStateSlice _slice1;
        private final SimulationStateSlice _slice2;
        private final Map<Region, Region> _comparedRegions;
        private final SimpleLValueTableComparer _simpleLValueTableComparer = new SimpleLValueTableComparer();

        public SliceComparer(SimulationStateSlice slice1, SimulationStateSlice slice2)
        {
            _slice1 = slice1;
            _slice2 = slice2;
            _comparedRegions = new HashMap<Region, Region>(_slice1.getRegionsCountUpperBound());
        }

        public boolean areEqual()
        {
            _COMPARING_PROFILER.start();
            try {
                // Globals are checked first. Then the frame counts must match, and then frames are
                // compared pairwise in stack order. The profiler is stopped in finally, so every
                // return path stops it.
                if (!_simpleLValueTableComparer.compare(this._slice1._environment.globals(), this._slice2._environment.globals())) {
                    return false;
                }

                final List<IMethodVariables> stackVariables1 = _slice1._environment.getCallsStackVariables();
                final List<IMethodVariables> stackVariables2 = _slice2._environment.getCallsStackVariables();
                final int size = stackVariables1.size();
                if (size != stackVariables2.size()) {
                    return false;
                }
                for (int i = 0; i < size; ++i) {
                    ISimpleLValueTable methodVariables1 = stackVariables1.get(i);
                    ISimpleLValueTable methodVariables2 = stackVariables2.get(i);

                    if (!_simpleLValueTableComparer.compare(methodVariables1, methodVariables2)) {
                        return false;
                    }
                }
                return true;
            }
            finally {
                _COMPARING_PROFILER.stop();
            }
        }

        private boolean areEqual(Region region1, Region region2)
        {
            // The pairing is recorded before the values are compared. A region reached again,
            // whether through a cycle or a shared reference, is then judged only by whether it has
            // the same partner. This stops the recursion and rejects inconsistent aliasing.
            Region previousComparedWithRegion1 = _comparedRegions.put(region1, region2);
            if (previousComparedWithRegion1 != null) {
                return previousComparedWithRegion1 == region2;
            }

            Value value1 = _slice1.getValue(region1);
            Value value2 = _slice2.getValue(region2);

            // When both regions have no value, only their sub-regions are compared. When just one
            // side has a value, the regions are unequal.
            if (value1 == null) {
                return (value2 == null) ? compareSubRegions(region1, region2) : false;
            }
            if (value2 == null) {
                return false;
            }

            // A null target means the value is not a reference, and both sides must agree on that.
            Region referenceTarget1 = _slice1.getReferenceTarget(value1);
            Region referenceTarget2 = _slice2.getReferenceTarget(value2);

            if (referenceTarget1 == null) {
                if (referenceTarget2 != null) {
                    return false;
                }
                // Non-reference values must have the same class. An UnknownValue is compared by
                // the array elements it indexes, and any other value by equalValue.
                if (value1.getClass() != value2.getClass()) {
                    return false;
                }
                if (value1 instanceof UnknownValue) {
                    return compareArrayElements((UnknownValue) value1, (UnknownValue) value2);
                }
                return value1.equalValue(value2);
            }
            if (referenceTarget2 == null) {
                return false;
            }
            // When both values are references, their targets must be of the same region class and
            // must pair up recursively.
            return referenceTarget1.getClass() == referenceTarget2.getClass()
                && areEqual(referenceTarget1, referenceTarget2);
        }

        private boolean compareSubRegions(Region region1, Region region2)
        {
            // Only structure regions are descended into. A value-less region of any other kind
            // counts as equal.
            if (region1 instanceof StructureRegion) {
                return compareSubRegions((StructureRegion) region1, (StructureRegion) region2);
            }
            return true;
        }

        /**
         * Treats the unknown values as array indexes. The result is equal when neither value
         * indexes an array. When each value indexes exactly one array, both arrays and the
         * elements at those indexes must pair up. When either side has more than one array, the
         * result is unequal.
         */
        private boolean compareArrayElements(final UnknownValue index1, final UnknownValue index2)
        {
            Set<ArrayRegion> arrays1 = this._slice1.getArraysForIndex(index1);
            Set<ArrayRegion> arrays2 = this._slice2.getArraysForIndex(index2);
            if (arrays1.isEmpty()) {
                return arrays2.isEmpty();
            }
            if (arrays2.isEmpty()) {
                return false;
            }
            if (arrays1.size() > 1 || arrays2.size() > 1) {
                return false;
            }
            ArrayRegion array1 = arrays1.iterator().next();
            ArrayRegion array2 = arrays2.iterator().next();
            if (!areEqual(array1, array2)) {
                return false;
            }
            return areEqual(array1.getElementRegion(index1), array2.getElementRegion(index2));
        }

        private <TKey> boolean compareSubRegions(final CompoundRegion<TKey> referencedRegion1,
            final CompoundRegion<TKey> referencedRegion2)
        {
            // The key sets must match exactly; then each sub-region is paired with the one under
            // the same key in the other region.
            if (!referencedRegion1.getSubRegionKeys().equals(referencedRegion2.getSubRegionKeys())) {
                return false;
            }
            for (Map.Entry<TKey, Region> entry : referencedRegion1.getSubRegionsEntrySet()) {
                Region subRegion2 = referencedRegion2.getSubRegion(entry.getKey());

                if (!areEqual(entry.getValue(), subRegion2)) {
                    return false;
                }
            }
            return true;
        }

        private static final PerformanceMeter _COMPARING_PROFILER = UProfiler.getMeter("SliceComparer.areEqual");

        /**
         * One instance is reused for every table in a comparison, and compare resets its state
         * each time.
         */
        private final class SimpleLValueTableComparer implements ISimpleLValueRegionVisitor
        {
            private ISimpleLValueTable _table2 = null;
            private boolean _bEqual = true;
            private int _notProcessedRegionNumber = 0;

            SimpleLValueTableComparer()
            {
            }

            public boolean compare(ISimpleLValueTable simpleLValueTable1, ISimpleLValueTable simpleLValueTable2)
            {
                _bEqual = true;
                _table2 = simpleLValueTable2;
                // Counts down the entries of table2 as table1's variables are matched. Reaching
                // exactly zero shows table2 has no extra variables. For example, with table1 {x}
                // and table2 {x, y}, the count goes from 2 to 1, so the result is false.
                _notProcessedRegionNumber = simpleLValueTable2.size();
                simpleLValueTable1.visitSimpleLValueRegionPairs(this);
                return _bEqual && _notProcessedRegionNumber == 0;
            }

            @Override
            public void visit(ISimpleLValue simpleLValue, Region region)
            {
                // The visit walk cannot be stopped, so once a mismatch is found the remaining
                // visits do nothing.
                if (!_bEqual) {
                    return;
                }
                final Region reference2 = _table2.getRegion(simpleLValue);
                if (reference2 == null || !SliceComparer.this.areEqual(region, reference2)) {
                    _bEqual = false;
                    return;
                }
                --_notProcessedRegionNumber;
                // A negative count means table1 produced more matches than table2 has entries.
                if (_notProcessedRegionNumber < 0) {
                    _bEqual = false;
                }
            }
        }
    }
}
