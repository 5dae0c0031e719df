/*
 * Keeps the regions being tracked during symbolic simulation, along with a free-form key/value
 * map, an optional cause region and a listener that is told when tracking is copied to a new
 * region or a cause is set. Regions enter through add, addAll or the forward copies, and leave
 * through remove, clear or replace. The default backing set keeps insertion order.
 * visitReachableTransitions gives a copy of the tracked regions to a TransitionsFinder and reports
 * only transitions whose source is still tracked. deepClone clones the regions and listener
 * through the shared clone map, but the value map's keys and values are shared.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class TrackedSet implements Iterable<Region>, IDeepCloneable {
    /**
     * Callback that receives each source-to-target pair found by visitReachableTransitions.
     */
    public static interface ITransitionVisitor {
        void visit(Region sourceRegion, Region targetRegion);
    }

    /**
     * Starts as ITrackedSetListener.EMPTY rather than null, so calls on it need no null check.
     */
    private ITrackedSetListener _listener = ITrackedSetListener.EMPTY;
    /**
     * Backing set. getSnapshotSet and getContainer expose it directly, so changes made through
     * them alter what is tracked.
     */
    private Set<Region>         _trackedSet = null;
    private Region              _causeRegion = null;
    /**
     * Arbitrary facts attached to this tracked set. addEmptyValue stores "" so that the key counts
     * as present.
     */
    private HashMap<Object, Object> _values = new HashMap<>();
    private boolean                 _bTrackRegionNames = false;

    public TrackedSet() {
        this(new LinkedHashSet<>());
    }

    /**
     * The given set is used as is, not copied, so its ordering and equality rules become this
     * set's.
     */
    public TrackedSet(Set<Region> set) {
        _trackedSet = set;
    }

    public void setTrackRegionNames(boolean b) {
        _bTrackRegionNames = b;
    }

    public boolean shouldTrackRegionNames() {
        return _bTrackRegionNames;
    }

    /**
     * A null region is logged and rejected with false, so it never reaches the backing set.
     */
    public boolean add(Region o) {
        if (o == null) {
            Logger.INSTANCE.warn("Trying to add null region to tracked set!");
            return false;
        }

        return _trackedSet.add(o);
    }

    /**
     * The null is removed from the caller's collection itself before the rest is added, so this
     * call changes the argument.
     */
    public boolean addAll(Collection<Region> coll) {
        if (coll.contains(null)) {
            Logger.INSTANCE.warn("Trying to add null region to tracked set!");
            coll.remove(null);
        }

        return _trackedSet.addAll(coll);
    }

    /**
     * Makes newRef's membership follow oldRef's. If oldRef is tracked, newRef is added and the
     * listener is told of the copy. Otherwise newRef is removed and the result is false.
     */
    public final boolean transferForward(Region oldRef, Region newRef) {
        if (contains(oldRef))
            return copyForward(oldRef, newRef);
        _trackedSet.remove(newRef);
        return false;
    }

    /**
     * Adds newRef whether or not oldRef is tracked, and always notifies the listener. The result
     * is true only when newRef was not already in the set.
     */
    public final boolean copyForward(Region oldRef, Region newRef) {
        boolean bAdded = add(newRef);
        trackingCopied(oldRef, newRef);
        return bAdded;
    }
    
    public void trackingCopied(Region oldRef, Region newRef) {
        _listener.trackingCopied(oldRef, newRef);
    }

    /**
     * Despite the name, this returns the live backing set, not a copy; createSnapshotSet makes a
     * copy.
     */
    public Set<Region> getSnapshotSet() {
        return _trackedSet;
    }

    @Override
    public Iterator<Region> iterator() {
        return getSnapshotSet().iterator();
    }

    public Set<Region> createSnapshotSet() {
        // HashSet copy, so the insertion order of the default backing set is not kept.
        return new HashSet<>(_trackedSet);
    }

    /**
     * Sources are taken from a copy, so a visitor that changes the tracked set does not disturb
     * the walk over them. The live contains check below skips any source removed after the walk
     * began.
     */
    public void visitReachableTransitions(Collection<Region> targetRegions, final ITransitionVisitor visitor, AbstractSimulationState sim, boolean bTrackFieldsBinding) {
        Set<Region> sourceRegions = createSnapshotSet();
        TransitionsFinder checker = new TransitionsFinder(sim, targetRegions) {
            @Override
            protected void transitionFound(Region sourceRegion, Region targetRegion) {
                if (TrackedSet.this._trackedSet.contains(sourceRegion)) {
                    visitor.visit(sourceRegion, targetRegion);
                }
            }
        };
        checker.checkReachable(sourceRegions.iterator(), bTrackFieldsBinding);
    }

    public final void setCauseRegion(Region cause) {
        _causeRegion = cause;
        // The listener is notified on every call, even when cause is null.
        _listener.causeRegionFound(cause);
    }

    public final Region getCauseRegion() {
        return _causeRegion;
    }

    public final void setListener(ITrackedSetListener listener) {
        _listener = listener;
    }

    public ITrackedSetListener getListener() {
        return _listener;
    }

    public void addValue(Object key, Object value) {
        _values.put(key, value);
    }

    public void addEmptyValue(Object key) {
        _values.put(key, ""); //$NON-NLS-1$
    }

    /**
     * Returns false when the key is missing or mapped to null. After addEmptyValue(k),
     * containsKeyValue(k, "") is true.
     */
    public boolean containsKeyValue(Object key, Object comprValue) {
        Object value = _values.get(key);
        return value != null && value.equals(comprValue);
    }

    public Object getValue(Object key) {
        return _values.get(key);
    }

    public boolean containsKey(Object key) {
        return _values.containsKey(key);
    }

    public void clearValues() {
        _values.clear();
    }

    public HashMap<Object, Object> getValuesMap() {
        return _values;
    }

    public void removeKey(Object key) {
        _values.remove(key);
    }

    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
        // super.clone copies every field shallowly, so _causeRegion and _bTrackRegionNames carry
        // over unchanged. The set, the map and the listener are replaced below.
        final TrackedSet clone = (TrackedSet)super.clone();
        // The clone is registered before the regions and listener are cloned, so lookups in clones
        // during that copying can find it.
        clones.put(this, clone);
        clone._trackedSet = UCollection.createSimilar(_trackedSet);
        // The map is new, but its keys and values are the same objects as in the source.
        clone._values = new HashMap<>();
        for (Map.Entry<Object, Object> e : _values.entrySet()) {
            clone._values.put(e.getKey(), e.getValue());
        }
        UDeepCloning.copyValues(clones, _trackedSet, clone._trackedSet);
        clone._listener = UDeepCloning.getClone(clones, _listener);
        return clone;
    }

    /**
     * Returns false in this class; subclasses may override it.
     */
    protected boolean hasReferenceTargetOrSubRegions(@SuppressWarnings("unused") Region region) {
        return false;
    }

    public boolean isEmpty() {
        return _trackedSet.isEmpty();
    }
    
    public boolean contains(Region region) {
        return _trackedSet.contains(region);
    }
    
    /**
     * True when some tracked region holds trackedRegion somewhere inside, as decided by
     * isSubRegion. Each tracked region gets its own fresh guard set.
     */
    public boolean anyTrackedRegionContains(Region trackedRegion, PathSimulationState simState) {
        Predicate<Region> containsTrackedRegion = region -> isSubRegion(region, trackedRegion, simState, new HashSet<>());
        return anyMatch(containsTrackedRegion);
    }
    
    /**
     * Only compound regions can hold sub-regions; any other region gives false. Each sub is
     * compared directly, searched recursively when it is a structure, and followed through its
     * reference target when that target is an array. For example, if tracked structure S holds
     * structure T and T holds R, no sub of S equals R, but recursion into T finds R and returns
     * true.
     */
    private boolean isSubRegion(Region region, Region subRegion, PathSimulationState simState, Set<Region> recursionGuard) {
        if (region instanceof CompoundRegion) {
            // The guard stops cycles: a compound region already visited in this search gives false
            // instead of being entered again.
            if (recursionGuard.add(region)) {
                CompoundRegion<?> compoundRegion = (CompoundRegion<?>) region;
                Collection<Region> subRegions = compoundRegion.getSubRegions();
                for (Region sub : subRegions) {
                    if (sub.equals(subRegion)) {
                        return true;
                    }
                    
                    if (sub instanceof StructureRegion && isSubRegion(sub, subRegion, simState, recursionGuard)) {
                        return true;
                    }
                    // A sub that refers to an array counts as a match when that array is the
                    // sought region or contains it.
                    Region refRegion = USimulationStateReading.getReferenceTarget(simState, sub);
                    if (refRegion instanceof ArrayRegion && (refRegion.equals(subRegion) || isSubRegion(refRegion, subRegion, simState, recursionGuard))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean anyMatch(Predicate<? super Region> predicate) {
        return _trackedSet.stream().anyMatch(predicate);
    }

    public boolean remove(Region region) {
        return _trackedSet.remove(region);
    }

    public void removeAll(Collection<Region> referringRegions) {
        _trackedSet.removeAll(referringRegions);
    }

    public void clear() {
        clear(true);
    }

    /**
     * clear(false) empties the tracked regions but keeps the value map.
     */
    public void clear(boolean bClearValues) {
        _trackedSet.clear();
        if (bClearValues) {
            _values.clear();
        }
    }

    /**
     * Clears every tracked region, not only the given one. The value map and the cause region stay
     * untouched.
     */
    public boolean clearIfContains(Region region) {
        if (_trackedSet.contains(region)) {
            _trackedSet.clear();
            return true;
        }
        return false;
    }

    /**
     * Same live set that getSnapshotSet returns.
     */
    public final Set<Region> getContainer() {
        return _trackedSet;
    }

    @Override
    public String toString() {
        return _trackedSet.toString() + " " + _listener.toString(); //$NON-NLS-1$
    }

    /**
     * Swaps each tracked region that has an entry in clonedRegions for its clone. Regions without
     * an entry stay.
     */
    public void replace(IdentityHashMap<Region, Region> clonedRegions) {
        // Clones are gathered first and added after the loop, because adding to the set while
        // iterating it would break the iterator. iter.remove is the removal allowed during the
        // walk.
        final List<Region> addList = new ArrayList<>();
        for (Iterator<Region> iter = _trackedSet.iterator(); iter.hasNext();) {
            final Region region = iter.next();
            final Region clone = clonedRegions.get(region);
            if (clone != null) {
                addList.add(clone);
                iter.remove();
            }
        }
        // When two regions map to the same clone, or a clone is already tracked, the set keeps it
        // only once.
        _trackedSet.addAll(addList);
    }

}
