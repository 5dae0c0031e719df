/*
 * Simulates a modelled call that writes a count of elements from a source into the array a
 * destination reference points to, starting at a begin index; the descriptor supplies destination,
 * begin index, source and count as operands 0 to 3. Simple cases return early: a zero count, a
 * whole or truncated source copied from index 0, a known result string, or two constant strings
 * that concatenate. All other cases give the result a fresh unknown value, update the
 * destination's elements, and report an n-ary fact to the listener. Every path that reaches the
 * destination array ends in createSimulator, which yields the call's return value.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.SimulationModelFunction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ValueCopyingSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state, so the one instance in INSTANCE is shared and the private constructor keeps
 * others from being made.
 */
public final class ReplacementProcessor implements IModelProcessor {
    
    private ReplacementProcessor() {
        
    }

    /**
     * If all of the elements are known and all of them are string constants,
     * then result is known. Otherwise unknown value is introduced together
     * with a fact describing the replacement.
     */
    @Override
    public IAssignmentSimulator process(SimulationModelDescriptor descriptor,
            ISimulationContext context) {

        PathSimulationState simulationState = context.getSimulationState();
        // Operand regions and values are resolved against the variables of the frame on top of the
        // call stack.
        final IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();

        // The destination operand is expected to be a scalar region holding a reference; the cast
        // fails for any other region kind.
        ScalarRegion destRegion = (ScalarRegion) descriptor.getOperandRegion(variables, 0);
        Value destinationValue = USimulationState.getRegionValue(context, destRegion);
        Value size = descriptor.getOperandValue(3, variables, context);
        // A zero count with a zero destination, when the descriptor asks not to dereference a null
        // pointer of zero size, returns a fresh unknown value before any array target is looked
        // up.
        if (UConstant.isZero(size) && UConstant.isZero(destinationValue) &&
                descriptor.shouldNotDereferenceNullPtrZeroSize()) {
            return new NewValueAssignmentSimulator(simulationState.createUnknownValue(), RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
        }

        // Every later write, equality and fact attaches to the array that the destination
        // reference targets.
        final ArrayRegion destArrayRegion = USimulationState.getArrayReferenceTarget(context, destRegion);

        Value dest = descriptor.getOperandValue(0, variables, context);
        // The helper returns a pair: index 0 is the destination value used in the fact and index 1
        // is the value that stands for the result.
        Value[] destAndResult = SimulationDirection.calculateReplacementOperands(simulationState, destArrayRegion, dest);
        dest = destAndResult[0];
        Value result = destAndResult[1];

        Value beginIndex = descriptor.getOperandValue(1, variables, context);

        // nothing is replaced when the count is zero
        if (UConstant.isZero(size)) {
            // The destination array keeps its contents and the call still returns its usual value.
            return createSimulator(simulationState, destArrayRegion, variables);
        }

        Value source = descriptor.getOperandValue(2, variables, context);
        // An integer constant source is written as a single value into each element, so the string
        // shortcuts below are skipped for it.
        if (!(source instanceof IntegerConstant)) {
            if (UConstant.isZero(beginIndex)) {
                // Writing from index 0 exactly as many elements as the source holds makes the
                // result equal to the whole source.
                if (UStringsSimulation.getElementsCount(source, context).equals(size)) {
                    USimulationStateMerging.setEquals(source, result, context);
                    return createSimulator(simulationState, destArrayRegion, variables);
                } else if (source instanceof StringConstant && size instanceof IntegerConstant) {
                    // With a constant string source and a constant count, the source is cut with
                    // substring from 0 to the count, and the result is set equal to that piece.
                    source = ((StringConstant) source).substring(0, ((IntegerConstant) size).getValue().intValue());
                    USimulationStateMerging.setEquals(source, result, context);
                    return createSimulator(simulationState, destArrayRegion, variables);
                } else if (result instanceof StringConstant) {
                    // A result that is already a string constant fixes the source instead, as the
                    // equality is stated from the result side.
                    USimulationStateMerging.setEquals(result, source, context);
                    return createSimulator(simulationState, destArrayRegion, variables);
                }
                // In this case the fact built below gets a null destination operand.
                dest = null;
            } else {
                // Away from index 0, two constant strings are joined by processConcatenation; a
                // null outcome falls through to the general path.
                if (source instanceof StringConstant && dest instanceof StringConstant) {
                    Value opResult = UStringsSimulation.processConcatenation((StringConstant)dest, (StringConstant)source, size);
                    if (opResult != null) {
                        simulationState.setValue(destArrayRegion, opResult);
                        return createSimulator(simulationState, destArrayRegion, variables);
                    }
                }
            }
        }

        // The fact below needs an UnknownValue on its left side (see the cast two statements
        // down), so any other result is swapped for a fresh unknown and a warning is logged.
        if(!(result instanceof UnknownValue)) {
            result = simulationState.createUnknownValue();
            Logger.INSTANCE.warn("Backward reasoning is not supported yet");
        }

        // The region of the source operand decides whether elements are filled with one value or
        // copied one by one.
        final ScalarRegion sourceReference = (ScalarRegion)descriptor.getOperandRegion(variables, 2);
        processArrayElements(context, destArrayRegion, sourceReference, beginIndex, size, source);

        // Operand order in the fact is destination, begin index, source, count.
        NAryExpression multiExpression = new NAryExpression(new SimulationModelFunction(descriptor), dest, beginIndex, source, size);
        Formula fact = simulationState.createNAryExpressionFact((UnknownValue) result, multiExpression);

        ISimulationListener listener = context.getListener();
        // The listener hears the pre-notification first and then the found event, both keyed to
        // the destination array.
        listener.preFormulaFactFound(destArrayRegion, fact);
        listener.formulaFactFound(destArrayRegion, fact);

        return createSimulator(simulationState, destArrayRegion, variables);
    }

    /**
     * A source whose type is not an array, pointer or by-ref, or whose region holds a Constant, is
     * written as a single value; a source reference to anything else has its target array's
     * elements copied.
     */
    private void processArrayElements(ISimulationContext context, ArrayRegion destRegion,
            ScalarRegion sourceReference, Value beginIndex, Value size, Value source) {
        if (!UModelGeneralType.isArrayOrPointerOrByRef(sourceReference.getType())) {
            setArrayElements(context, destRegion, sourceReference, beginIndex, size, source);
        } else {
            SimulationState simulationState = context.getSimulationState();
            if (simulationState.getValue(sourceReference) instanceof Constant) {
                setArrayElements(context, destRegion, sourceReference, beginIndex, size, source);
            } else {
                replaceArrayElements(context, destRegion, sourceReference);
            }
        }
    }

    /**
     * Copies each source element that has a value into the destination element with the same key,
     * creating that element as needed; element keys are kept as they are. Returns without change
     * when the source reference has no array target.
     */
    private static void replaceArrayElements(ISimulationContext context,
            ArrayRegion destRegion, ScalarRegion sourceReference) {
        ArrayRegion sourceRegion = USimulationState.getArrayReferenceTarget(context, sourceReference);
        if (sourceRegion == null) {
            return;
        }

        SimulationState simulationState = context.getSimulationState();
        for (Map.Entry<Value, Region> entry : sourceRegion.getSubRegionsEntrySet()) {
            Region sourceElement = entry.getValue();
            if (simulationState.getValue(sourceElement) != null) {
                IAssignmentSimulator simulator = new ValueCopyingSimulator(sourceElement);
                Region destElement = simulationState.getArrayElementRegion(context, destRegion, entry.getKey());
                simulator.simulate(context, destElement);
            }
        }
        // The destination then reads unset elements through the same value provider as the source.
        destRegion.setValueProvider(sourceRegion.getValueProvider());
    }

    /**
     * Writes the value held in the source region into the selected destination elements through
     * one shared simulator; with an integer constant source, the destination's value provider is
     * also rebuilt so that elements that do not exist yet read that value too.
     */
    private static void setArrayElements(ISimulationContext context,
            final ArrayRegion destRegion, final ScalarRegion sourceReference, Value beginIndex, Value size, Value source) {
        SimulationState simulationState = context.getSimulationState();
        // This one value is assigned to every element chosen below, whatever its index.
        final Value referenceValue = simulationState.getValue(sourceReference);
        IAssignmentSimulator simulator = new NewValueAssignmentSimulator(referenceValue, RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
        Set<Region> regionsToSimulate = new HashSet<>();

        // Per-index filling assumes a single dimension and a constant begin index; multidimensional
        // arrays, and a begin index that is not known, get every existing element overwritten.
        boolean isMultidimensionalArray = destRegion.getLengthsCount() != 1;
        if (size instanceof IntegerConstant && beginIndex instanceof IntegerConstant && !isMultidimensionalArray) {
            BigInteger numberOfArrayElementsToBeSet = ((IntegerConstant)size).getValue();
            BigInteger begin = ((IntegerConstant)beginIndex).getValue();
            Set<Map.Entry<Value, Region>> subRegions = destRegion.getSubRegionsEntrySet();
            for (Map.Entry<Value, Region> subRegion : subRegions) {
                // Only existing elements with a constant index from the begin index up to the
                // count after it are written, e.g. a begin index of 2 and a count of 3 select
                // indexes 2, 3 and 4.
                if (subRegion.getKey() instanceof IntegerConstant
                        && ((IntegerConstant)subRegion.getKey()).getValue().compareTo(begin) >= 0
                        && ((IntegerConstant)subRegion.getKey()).getValue().compareTo(begin.add(numberOfArrayElementsToBeSet)) < 0) {
                    regionsToSimulate.add(subRegion.getValue());
                }
            }
            // Earlier set values and indexes from an existing ArrayInitValueProvider are copied
            // first so they survive; otherwise the maps start empty.
            if (source instanceof IntegerConstant) {
                Map<Integer, ISimpleExpression> newValues = new HashMap<>();
                List<Integer> newSetIndexes = new ArrayList<>();
                IValueProvider oldValueProvider = destRegion.getValueProvider();
                if (oldValueProvider instanceof ArrayInitValueProvider) {
                    newValues = new HashMap<>(((ArrayInitValueProvider)oldValueProvider).getSetValues());
                    newSetIndexes = new ArrayList<>(((ArrayInitValueProvider)oldValueProvider).getSetIndexes());
                }

                BigInteger maxNumberOfNewArraySubregions = BigInteger.valueOf(FAGlobalProperties.INSTANCE.getMaximumNumberOfArrayElementsInFakeValueProvider());
                // The count of indexes recorded is capped by the global maximum, e.g. a begin
                // index of 2, a count of 10 and a maximum of 4 record indexes 2 to 5.
                BigInteger limit = numberOfArrayElementsToBeSet.min(maxNumberOfNewArraySubregions);
                for (int index = begin.intValue(); index < begin.intValue() + limit.intValue(); index++) {
                    // The index list stays free of duplicates, while the map simply overwrites the
                    // value at an index already present.
                    if (!newSetIndexes.contains(index)) {
                        newSetIndexes.add(index);
                    }
                    newValues.put(index, source);
                }

                // The component type comes from the destination array's general type.
                ArrayInitValueProvider newValueProvider = new ArrayInitValueProvider(
                        newValues, newSetIndexes, false, -1, destRegion.getGeneralType().getInitialComponentType());
                destRegion.setValueProvider(newValueProvider);
            }
        } else {
            regionsToSimulate.addAll(destRegion.getSubRegions());
        }

        // Elements are assigned only after selection is done, so the loop above never iterates a
        // set that is being written.
        for (Region subRegion : regionsToSimulate) {
            simulator.simulate(context, subRegion);
        }
    }

    /**
     * A method whose name contains "snprintf" anywhere gets a fresh unknown return value; any
     * other gets a reference to the destination array.
     */
    private static NewValueAssignmentSimulator createSimulator(AbstractSimulationState simulationState,
           ArrayRegion stringRegion, IMethodVariables variables) {
        if (variables.getMethod().getName().indexOf("snprintf") != -1) { //$NON-NLS-1$
            return new NewValueAssignmentSimulator(simulationState.createUnknownValue(), RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
        } else {
            return new NewValueAssignmentSimulator(simulationState.createReference(stringRegion), RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
        }
    }

    
    /**
     * Shared instance through which callers reach this stateless processor.
     */
    public static final IModelProcessor INSTANCE = new ReplacementProcessor();

}
