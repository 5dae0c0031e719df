/*
 * Builds the assignment simulator for an allocation on the right-hand side of an assignment,
 * creating the memory region that the resulting reference points to. Array initialisers get an
 * array region built from their dimension expressions, simple types get a structure region, and
 * other types get a scalar region only when an initial value provider exists. The class holds no
 * state and is reached through the shared INSTANCE.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.AllocationAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * type_opt = new type(arguments) or type_opt = new type[arguments] processor.
 */
public final class AllocationProcessor implements IRhsProcessor {

  /**
   * Private so that INSTANCE is the only instance.
   */
  private AllocationProcessor() {}

  @Override
  public IAssignmentSimulator process(IExpression expression,
      ISimulationContext context) {
    // Callers must pass an AllocationExpression; anything else fails with ClassCastException.
    AllocationExpression allocation = (AllocationExpression)expression;

    IModelGeneralType typeOperand = allocation.getTypeOperand();

    IValueProvider valueProvider = allocation.getValueProvider();

    SimulationState simulationState = context.getSimulationState();

    if(expression instanceof ArrayInitExpression) {
      ISimpleExpression[] aDimensions = ((ArrayInitExpression)expression).getValues();

      // With no dimension expressions, the region is created by the simulation state directly
      // rather than from dimensions.
      ArrayRegion arrayRegion =
          aDimensions.length > 0
            ? USimulationState.createArrayRegion(typeOperand, aDimensions, context)
            : simulationState.createArrayRegion(context, typeOperand, true);

      // Elements count as initialised only when the number of dimension expressions equals the
      // array nesting depth.
      if(areDimensionsWellDefined(arrayRegion, aDimensions)) {
        arrayRegion.setElementsInitialized(true);
      }

      // The listener hears of the allocation only when an initial value provider exists.
      if (valueProvider != null) {
        context.getListener().arrayAllocation(arrayRegion, valueProvider);
      }
      return new NewValueAssignmentSimulator(simulationState.createReference(arrayRegion),
          RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.ARRAY_ALLOCATION),
          ((ArrayInitExpression)expression).getValueProvider());
    } else if(typeOperand.isSimple()) {
      StructureRegion structureRegion =
          USimulationState.createStructureRegion(simulationState, typeOperand, true);
      Value reference = simulationState.createReference(structureRegion);
      return new AllocationAssignmentSimulator(reference, valueProvider);
    } else {
      if(valueProvider != null) {
        ScalarRegion scalarRegion = simulationState.createScalarRegion(typeOperand);
        Value reference = simulationState.createReference(scalarRegion);
        return new AllocationAssignmentSimulator(reference, valueProvider);
      } else {
        // No region is created when there is no initial value
        return new AllocationAssignmentSimulator(null, valueProvider);
      }
    }

  }

  /**
   * Walks the component types of the region's type, counting array levels, and succeeds only if
   * that count equals the number of dimensions. For int[][] with two dimensions, i reaches 2 and
   * the result is true. With one dimension, the second level finds i >= 1 and returns false. With
   * three, i = 2 < 3 returns false.
   */
  private static boolean areDimensionsWellDefined(ArrayRegion arrayRegion,
      ISimpleExpression[] aDimensions) {

    RefineableGeneralType type = arrayRegion.getGeneralType();
    int i = 0;

    while(type != null && type.isArray()) {
      if(i >= aDimensions.length)
        return false;

      type = type.getComponentType();
      ++i;
    }

    if(i < aDimensions.length)
      return false;

    return true;
  }

  /**
   * The implementation instance.
   */
  public static final IRhsProcessor INSTANCE = new AllocationProcessor();
}
