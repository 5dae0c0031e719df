package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.CastExpressionProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ValueCopyingSimulator;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;

/**
 * Contains algorithm for definition simulation in forward mode.
 *
 */
public final class UDefinitionSimulator {

    private UDefinitionSimulator() {
    }

    /**
     * The right-hand side simulator is built first and then handed to the loop executor, which may
     * wrap or replace it for loop context.
     */
    private static IAssignmentSimulator getAssignmentSimulator(
        ISimulationContext context,
        IExpression definingExpression)
    {
        IRhsProcessor rhsProcessor = getRhsProcessor(definingExpression);
        IAssignmentSimulator nonLoopSimulator = rhsProcessor.process(definingExpression, context);
        return context.getLoopExecutor().getLoopSimulator(
            context,
            definingExpression,
            nonLoopSimulator);
    }

    /**
     * Simulate definition in forward mode.
     *
     * @param definition simulated definition. Must not be <code>null</code>.
     * @param context simulation context. Must not be <code>null</code>.
     */
    public static void simulateForward(IDefinition definition, ISimulationContext context) {
        ILValue[] definedVariables = definition.getDefinedVariables();
        IExpression definingExpression = definition.getDefiningExpression();

        // One simulator is built per definition and reused for every defined variable, so the
        // right-hand side is evaluated once.
        IAssignmentSimulator assignSimulator = getAssignmentSimulator(context, definingExpression);

        for (ILValue definedVariable : definedVariables) {
            Region region = USimulationState.getRegion(context, definedVariable);
            assignSimulator.simulate(context, region);
            // Writing one union member invalidates its siblings, so field writes also update the
            // enclosing union.
            if (definedVariable instanceof FieldAccess) {
                FieldAccess fieldAccess = (FieldAccess) definedVariable;
                simulateUnion(context, fieldAccess);
            }
        }
    }

    /**
     * For a union parent, every sibling member region except the written one gets a fresh unknown
     * value; nested unions are handled by recursing up the field chain.
     */
    private static void simulateUnion(ISimulationContext context, FieldAccess fieldAccess) {
        ILValue parentValue = fieldAccess.getParent();

        IModelType parentSimpleType = parentValue.getType().getSimpleType();
        if (parentSimpleType != null && UFlags.isUnion(parentSimpleType.getFlags())) {

            Region parentRegion = USimulationState.getRegion(context, parentValue);
            if (parentRegion instanceof StructureRegion) {
                Region fieldRegion = USimulationState.getRegion(context, fieldAccess);
                for (Region subRegion : ((StructureRegion) parentRegion).getSubRegions()) {
                    // The written field keeps the value just assigned; only the other members are
                    // reset.
                    if (!subRegion.equals(fieldRegion)) {
                        if (subRegion instanceof StructureRegion) {
                            // Sub-regions of a structure sibling are dropped before it is reset,
                            // so no stale member values survive.
                            context.getSimulationState().removeAllSubRegions(
                                (CompoundRegion) subRegion);
                        }
                        UnknownValue unknownValue =
                            context.getSimulationState().createUnknownValue();
                        context.getSimulationState().setValue(subRegion, unknownValue);
                    }
                }
            }
        }

        // Recurses even when the parent is not a union, because a union may sit higher up, e.g.
        // a.u.x where only u is a union.
        if (parentValue instanceof FieldAccess) {
            simulateUnion(context, (FieldAccess) parentValue);
        }
    }

    /**
     * Simulate definition in forward mode but considering assignment as copy of pointer. This means,
     * that variables will have equal regions after assignment, i.e. allocated symbolic objects will
     * be aliased (for symbolic execution purposes). <br>
     * Modification of aliased variable will lead to modification of other aliased variables.
     *
     * @param context simulation context. Must not be <code>null</code>.
     * @param definedVariables defined variables, must not be <code>null</code>.
     * @param definition simulated definition, must not be <code>null</code>.
     * @see UDefinitionSimulator#processedDefinitionLhs(ISimulationContext, ILValue, Region)
     */
    public static void simulateAliasAssignment(
        ISimulationContext context,
        ILValue[] definedVariables,
        IDefinition definition)
    {
        // The post hook in finally always pairs with this pre hook, even if the simulation throws.
        context.getListener().preDetachedSimulation();
        try {
            IExpression definingExpression = definition.getDefiningExpression();
            IAssignmentSimulator assignSimulator = getAssignmentSimulator(
                context,
                definingExpression);

            AbstractSimulationState simulationState = context.getSimulationState();
            for (int i = 0; i < definedVariables.length; i++) {
                Region region = USimulationState.getRegion(context, definedVariables[i]);

                // create new symbolic object if necessary.
                Value targetRegionValue = simulationState.getValue(region);
                // Aliasing needs a symbolic object in the target region, so an empty region gets a
                // fresh unknown value first.
                if (targetRegionValue == null) {
                    targetRegionValue = simulationState.createUnknownValue();
                    simulationState.setValue(region, targetRegionValue);
                }

                // A plain copy is turned into region equality instead of a value copy, so both
                // regions alias and later writes to one show in the other.
                if (assignSimulator instanceof ValueCopyingSimulator) {
                    Region rhsRegion = ((ValueCopyingSimulator) assignSimulator).getRhsRegion();
                    USimulationStateMerging.setEquals(context, rhsRegion, region, false);
                    context.getListener().regionCopy(rhsRegion, region);
                } else {
                    assignSimulator.simulate(context, region);
                }
            }
        } finally {
            context.getListener().postDetachedSimulation();
        }
    }

    /**
     * Removes the defined {@link ILValue} and its region from the simulation state after the
     * definition has been processed: a simple variable is removed from the environment, a field
     * is removed as a sub-region of its containing region, any other region loses its value and
     * sub-regions. Finally the region itself is removed by
     * {@link SimulationState#removeRegion(Region, ISimulationContext)}.
     *
     * @param context context of simulation. Must not be <code>null</code>.
     * @param definedVariable lValue or {@link ILValue} in definition. Must not be <code>null</code>.
     * @param definedRegion region of {@link ILValue} in definition. Must not be <code>null</code>.
     */
    public static void processedDefinitionLhs(
        ISimulationContext context,
        ILValue definedVariable,
        Region definedRegion)
    {
        PathSimulationState simulationState = context.getSimulationState();

        if (definedVariable instanceof ISimpleLValue) {
            // simple lvalue
            simulationState.getEnvironment().removeVariable((ISimpleLValue) definedVariable);
        } else if (definedVariable instanceof FieldAccess) {
            // field access, 'definedRegion' is a sub-region of parent.
            FieldAccess fieldAccess = (FieldAccess) definedVariable;
            ILValue parent = fieldAccess.getParent();
            Region parentRegion = USimulationStateReading.getRegion(simulationState, parent);

            Region containingRegion;
            // A scalar parent holds a pointer, so the field lives in the region it points to.
            if (parentRegion instanceof ScalarRegion) {
                // pointer variable
                containingRegion =
                    USimulationStateReading.getReferenceTarget(simulationState, parentRegion);
            } else {
                containingRegion = parentRegion;
            }

            // Only a compound containing region has sub-regions to remove; otherwise only the
            // final region removal applies.
            if (containingRegion instanceof CompoundRegion) {
                simulationState.removeSubRegion(
                    (CompoundRegion) containingRegion,
                    definedRegion);
            }
        } else {
            simulationState.setValue(definedRegion, null, context);
            if (definedRegion instanceof CompoundRegion) {
                simulationState.removeAllSubRegions((CompoundRegion) definedRegion);
            }
        }
        // Runs for every kind of lvalue, after the kind-specific cleanup above.
        SimulationState.removeRegion(definedRegion,context);
    }

    private static IRhsProcessor getRhsProcessor(IExpression definingExpression) {
        // Choose the right-hand side processor for the kind of expression.
        if (definingExpression instanceof ISimpleExpression) {
            return SimpleRhsProcessor.INSTANCE;
        } else if (definingExpression instanceof UnaryOperatorExpression) {
            return UnaryExpressionProcessor.INSTANCE;
        } else if (definingExpression instanceof BinaryOperatorExpression) {
            return BinaryExpressionProcessor.INSTANCE;
        } else if (definingExpression instanceof InstanceofOperatorExpression) {
            return InstanceofExpressionProcessor.INSTANCE;
        } else if (definingExpression instanceof CastOperatorExpression) {
            return CastExpressionProcessor.INSTANCE;
        } else if (definingExpression instanceof AllocationExpression) {
            return AllocationProcessor.INSTANCE;
        } else if (definingExpression instanceof IValueProvider) {
            return ValueProviderRhsProcessor.INSTANCE;
        } else {
            return DummyDefinitionExpressionProcessor.INSTANCE;
        }
    }
}
