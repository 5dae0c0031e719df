/*
 * Simulation listener that follows which regions become linked to the rule's tracked sets through
 * method calls. At a method exit whose accessed values reach a tracked or already-related region,
 * it marks the regions used there and the region receiving the return value as related.
 * shouldProcessMethodBody then asks a ReachabilityChecker whether any related region is reachable
 * from the current method's parameters, target object and accessed globals. Region copies and
 * removals keep the related list current, and deepClone gives each clone its own list.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.AbstractSimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.CompositeIterable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class EnteringMethodExtension extends AbstractSimulationListener
        implements IDeepCloneable {

    /**
     * Supplies the simulation state, tracked sets and enforcer, and is swapped for its clone in
     * deepClone.
     */
    private SimulationBasedRuleEnforcer.RuleState _state;
    /**
     * A list, not a set, so the same region can be added more than once.
     */
    private List<Region> _relatedRegions = new ArrayList<Region>();

    public EnteringMethodExtension(SimulationBasedRuleEnforcer.RuleState ruleState) {
        _state = ruleState;
    }

    private SimulationBasedRuleEnforcer.RuleState getState() {
        return _state;
    }

    @Override
    public void postSimulation(IPathElement element) {

        if (!(element instanceof MethodExit)) {
            return;
        }

        MethodExit exit = (MethodExit)element;

        // Includes reference targets of scalars and arrays that contain accessed elements, as
        // addRegion follows them.
        Collection<Region> usedRegions = collectMethodExitRegions(exit);
        // check if MethodExit contains any value from any tracked set (or from regions which are related to them)
        for (TrackedSet object : getState().getTrackedSetsArrayList()) {
            for (Region region : usedRegions) {
                if (object.contains(region) || _relatedRegions.contains(region)) {
                    ILValue values = exit.getMethodCall().getDefinedVariable();
                    // A call whose result is not assigned adds only the used regions.
                    if (values != null) {
                        Region returnedRegion = USimulationStateReading.getRegion(
                            getState().getSimulationState(), values);
                        if (returnedRegion != null) {
                            _relatedRegions.add(returnedRegion);
                        }
                    }

                    _relatedRegions.addAll(usedRegions);
                    return;
                }
            }
        }
    }

    /**
     * checks if method's body should be processed.
     */
    protected Boolean shouldProcessMethodBody() {
        CompositeIterable<Region> checkedRegions = new CompositeIterable<Region>(_relatedRegions);
        PathSimulationState simulationState = getState().getSimulationState();

        Collection<Region> methodRegions = collectCurrentMethodRegions(simulationState);

        // Seeded with the current method's regions; the related regions are what must be reached.
        ReachabilityChecker reachabilityChecker = new ReachabilityChecker(simulationState, methodRegions);
        if (reachabilityChecker.isReachable(checkedRegions)) {
            return Boolean.TRUE;
        }

        // Answers null, not FALSE, when no related region is reachable.
        return null;
    }

    /**
     * Follows links only when the region is newly added, which stops cycles. For example, an array
     * whose element refers back to the array is visited once.
     */
    private final void addRegion(Collection<Region> result, PathSimulationState simulationState, Region region) {
        if (result.add(region)) {
            if (region instanceof ScalarRegion) {
                Region target = USimulationStateReading.getReferenceTarget(simulationState, region);
                if (target != null) {
                    addRegion(result, simulationState, target);
                }
            }

            for (SubRegionBinding binding : simulationState.getSubRegionBindings(region)) {
                if (binding instanceof ArrayElementBinding) {
                    addRegion(result, simulationState, binding.getContainingRegion());
                }
            }
        }
    }

    private final Collection<Region> collectCurrentMethodRegions(PathSimulationState simulationState) {
        Collection<Region> result = new LinkedHashSet<Region>(); // used only for
                                                                 // contains; just to
                                                                 // keep order
        IMethodVariables methodVariables = simulationState.getEnvironment().peekCallStackVariables();

        // Parameter regions are added directly, without following references. Only the target
        // object is expanded through addRegion.
        result.addAll(Arrays.asList(methodVariables.getActualParameterRegions()));
        Region targetObjectRegion = methodVariables.getTargetObjectRegion();
        if (targetObjectRegion != null) {
            addRegion(result, simulationState, targetObjectRegion);
        }

        // Globals that the path-building environment records as accessed by this method are added
        // directly as well.
        for (GlobalVariable global : getState().getEnforcer().getPathBuildingEnvironment()
                .getGlobalsMap().getAccessedGlobals(methodVariables.getMethod())) {
            result.add(USimulationStateReading.getRegion(simulationState, global));
        }

        return result;
    }

    private Collection<Region> collectMethodExitRegions(MethodExit exit) {
        Collection<Region> result = new LinkedHashSet<Region>(); // used only for contains; just keep order

        for (ISimpleExpression accessedValue : exit.getMethodCall().getAccessedValues()) {
            // Only l-values have regions; other accessed expressions and unresolved regions are
            // skipped.
            if (accessedValue instanceof ISimpleLValue) {
                Region region = USimulationStateReading.getRegion(getState().getSimulationState(), (ISimpleLValue)accessedValue);
                if (region != null) {
                    addRegion(result, getState().getSimulationState(), region);
                }
            }
        }

        return result;
    }

    @Override
    public void regionCopy(Region source, Region target) {
        // A copy of a related region becomes related too, so relatedness follows values as they
        // are copied.
        if (_relatedRegions.contains(source)) {
            _relatedRegions.add(target);
        }
        super.regionCopy(source, target);
    }

    @Override
    public void regionRemoval(Region region) {
        // Removed regions leave the related list so they no longer count at later exits or
        // reachability checks.
        _relatedRegions.remove(region);
        super.regionRemoval(region);
    }

    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
        EnteringMethodExtension clone = (EnteringMethodExtension)super.clone();
        // Registered before the fields are copied, so lookups of this object during the copy find
        // the clone.
        clones.put(this, clone);

        // A fresh list keeps clone and original from sharing entries; each region is mapped
        // through clones.
        clone._relatedRegions = new ArrayList<Region>();
        UDeepCloning.copyValues(clones, _relatedRegions, clone._relatedRegions);
        clone._state = UDeepCloning.getClone(clones, _state);

        return clone;
    }
}
