/*
 * Renders a path simulation state as lines of text for the hooks that
 * AbstractSimulationStateDumper calls: per-method variables, the value-type map, collection sizes
 * and the inequalities graph. Each hook reads the state through getSimulationState(), which this
 * dumper casts to PathSimulationState, so it works only on states of that class. Method variables
 * are printed as a header, an optional returned region, then the chain of variable scopes from the
 * outermost to the innermost. Maps are sorted by IdentifiableComparator so the same state gives
 * the same dump each time, and an empty map prints as {empty}.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping;

import com.ellelia.flowanalysis.common.cfg.dumper.LValueDumper;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.id.comparator.IdentifiableComparator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ScopeVariables;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SimulationStateDumper extends AbstractSimulationStateDumper {

    public SimulationStateDumper(LValueDumper dumper) {
        super(dumper);
    }

    @Override
    protected IEnvironment getEnvironment() {
        // The state's simple lvalue table doubles as the environment; the cast throws
        // ClassCastException if the table does not implement IEnvironment.
        return (IEnvironment) getSimulationState().getSimpleLValueTable();
    }

    @Override
    protected Collection<String> getMethodVariablesStrings(IMethodVariables methodVariables) {
        // The cast needs a MethodVariables, since only that class offers the returned region and
        // the scope chain used below.
        MethodVariables variables = (MethodVariables) methodVariables;

        Collection<String> result = new ArrayList<String>();

        result.add("Method '" + methodVariables.getMethod().getName() + "':"); //$NON-NLS-1$ //$NON-NLS-2$

        Region returnedRegion = variables.getReturnedRegion();
        // The Returned line appears only when a returned region exists and the state also holds a
        // value for it; a region with no value yet is left out.
        if (returnedRegion != null) {
            Value returnedValue = this.getSimulationState().getValue(returnedRegion);
            if (returnedValue != null) {
                result.add("    Returned: " + getRegionShortDump(returnedRegion)); //$NON-NLS-1$
            }
        }

        // Scope lines follow the header and the Returned line, passed through format with no
        // caption.
        result.addAll(format(null, getScopesStrings(variables)));

        return result;
    }

    @Override
    protected Collection<String> getValueTypeMap() {
        Collection<String> result = new ArrayList<String>();

        PathSimulationState pathState = getPathSimulationState();

        List<Value> typedValues = new ArrayList<Value>(pathState.getTypedValues());
        // Sorting a copy leaves the state's own collection untouched and orders the lines by
        // identifier rather than by set iteration order.
        Collections.sort(typedValues, IdentifiableComparator.INSTANCE);
        result.add("Value-type map: "); //$NON-NLS-1$
        // The header line is kept even when the map is empty, followed by a single {empty} marker.
        if (typedValues.isEmpty()) {
            result.add("    {empty}"); //$NON-NLS-1$
        }
        for (Value value : typedValues) {
            result.add("    " + value + " = " + pathState.getValueType(value)); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return result;
    }

    @Override
    protected Collection<String> getCollectionSizes() {
        Collection<String> result = new ArrayList<String>();
        PathSimulationState pathState = getPathSimulationState();

        Map<Region, Value> collectionSizeMap = pathState.getCollectionRegionSizeValueMap();
        ArrayList<Region> collectionRegions = new ArrayList<Region>(collectionSizeMap.keySet());
        // Same ordering as the value-type map: regions are sorted by identifier, and each is
        // printed with its size value.
        Collections.sort(collectionRegions, IdentifiableComparator.INSTANCE);

        result.add("Collection size map: "); //$NON-NLS-1$
        if (collectionRegions.isEmpty()) {
            result.add("    {empty}"); //$NON-NLS-1$
        }
        for (Region region : collectionRegions) {
            result.add("    " + region + " = " + collectionSizeMap.get(region)); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return result;
    }

    @Override
    protected String printInequalitiesGraph() {
        InequalitiesGraph inequalitiesGraph = this.getPathSimulationState().getInequalitiesGraph();
        String sInequalitiesGraphDump = inequalitiesGraph.toString();
        // An empty graph dump yields an empty string rather than a bare caption.
        if (sInequalitiesGraphDump.length() != 0) {
            return "InequalitiesGraph: " + sInequalitiesGraphDump; //$NON-NLS-1$
        }
        else {
            return "";
        }
    }

    private Collection<String> getScopesStrings(MethodVariables localVariables) {
        ScopeVariables scope = localVariables.getLastVariableScope();

        // When the method has no recorded scope, the single line {empty} replaces every scope
        // block.
        if (scope == null) {
            return Collections.singleton("{empty}"); //$NON-NLS-1$
        }

        return printScopes(scope);
    }

    private Collection<String> printScopes(ScopeVariables scope) {
        Collection<String> result = new ArrayList<String>();

        ScopeVariables enclosingScope = scope.getEnclosing();
        // Recursion prints the enclosing scope before the current one, so the output runs from the
        // outermost scope down to the last one entered. For a last scope C enclosed by B, which is
        // enclosed by A, the blocks come out as A, B, C.
        if (enclosingScope != null) {
            result.addAll(printScopes(enclosingScope));
        }
        result.addAll(printScope(scope));

        return result;
    }

    private Collection<String> printScope(ScopeVariables scope) {
        String caption;
        // Only a MethodParameterScope gets the Parameters caption; every other scope kind is
        // captioned Scope.
        if (scope.getScope() instanceof MethodParameterScope) {
            caption = "Parameters:"; //$NON-NLS-1$
        }
        else {
            caption = "Scope:"; //$NON-NLS-1$
        }
        return format(caption, getSimpleLValueMappings(scope));
    }

    private PathSimulationState getPathSimulationState() {
        // Unchecked cast: the dumper must be initialized with a PathSimulationState.
        return (PathSimulationState) this.getSimulationState();
    }
}
