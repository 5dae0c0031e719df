/*
 * Models an allocation call by building an array region sized from the call's operands and
 * returning a simulator that assigns a new reference to it as the call's result. It reads the
 * variables of the top call-stack frame and derives the size through getDimensionValue. When the
 * returned region references nothing, it falls back to assigning an unknown value.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.models;

import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public final class AllocationMethodProcessor implements IModelProcessor {

  public IAssignmentSimulator process(SimulationModelDescriptor descriptor, ISimulationContext context) {
    final PathSimulationState simulationState = context.getSimulationState();
    final IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
    final Value dimensionValue = getDimensionValue(descriptor, context, variables);
    final Region resultRegion = variables.getReturnedRegion();
    // The returned region is read as a reference; a null target means there is nothing to bind an
    // array to, so the unknown-value path at the end is taken.
    final Region targetRegion = USimulationStateReading.getReferenceTarget(simulationState, resultRegion);
    if (targetRegion != null) {
      // The cast assumes that a returned region with a reference target is scalar.
      final IModelGeneralType resultType = ((ScalarRegion) resultRegion).getType();
      // Only a constant size yields a concrete dimension, so a constant 32 gives 32; any other
      // value gives -1.
      final int dimension =
          dimensionValue instanceof NumericConstant ? UConstant.getIntValue((NumericConstant) dimensionValue) : -1;
      IModelGeneralType arrayType = null;
      if (resultType.isArray() || resultType.isPointer()) {
        arrayType = ArrayRegion.getArrayTypeByReference(resultType, dimension);
      } else {
        // Results that are neither arrays nor pointers are treated as void pointers when deriving
        // the array type.
        arrayType =
            ArrayRegion.getArrayTypeByReference(resultType.getLanguageDialect().findPrimitive(
                "void").getPointerType(), dimension);
      }
      final Region arrayRegion =
          USimulationState.createArrayRegion(arrayType, new Value[] {dimensionValue}, context);
      // The dimension Value, not its int form, is passed, so non-constant sizes stay symbolic in
      // the new region.
      return new NewValueAssignmentSimulator(simulationState.createReference(arrayRegion),
          RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.ARRAY_ALLOCATION));
    }
    return new NewValueAssignmentSimulator(simulationState.createUnknownValue(),
        RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
  }

  private static Value getDimensionValue(SimulationModelDescriptor descriptor, ISimulationContext context,
      IMethodVariables variables) {
    final Value dimensionValue = descriptor.getOperandValue(_DIMENSION, variables, context);
    // With a single operand its value is returned as is, even when it is not a constant or is
    // null.
    if (descriptor.getOperandsCount() == 1) {
      return dimensionValue;
    } else {
      // With two operands both must be constants, so 4 and 8 multiply to 32. Zero operands give a
      // null first value, which also ends in a fresh unknown value below.
      if (dimensionValue instanceof NumericConstant) {
        final Value multiplierValue = descriptor.getOperandValue(_DIMENSION_MULTIPLIER, variables, context);
        if (multiplierValue instanceof NumericConstant) {
          final NumericConstant dimensionConstant = (NumericConstant) dimensionValue;
          return BinaryOperator.TIMES.evaluate(dimensionConstant, (NumericConstant) multiplierValue);
        }
      }
    }
    final SimulationState simulationState = context.getSimulationState();
    return simulationState.createUnknownValue();
  }

  private AllocationMethodProcessor() {
  }

  public static final IModelProcessor INSTANCE = new AllocationMethodProcessor();

  private final static int _DIMENSION = 0;

  private final static int _DIMENSION_MULTIPLIER = 1;
}
