/*
 * Runs simulation models at method call sites during path simulation. The called method's
 * `SimulationModelDescriptor` is fetched from the method info provider under the `SIMULATION`
 * aspect. Its operator is then mapped to a singleton processor, which is run against the current
 * context. An assignment simulator returned by the processor is applied to the top call-stack
 * frame's target-object region for constructors, otherwise to its returned region. Any failure
 * during simulation is logged and swallowed.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.models;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.operator.CollectionOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.ModelOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.StringOperator;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.collections.DecreaseCollectionSizeProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.collections.EmptyCheckCollectionProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.collections.IncreaseCollectionSizeProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.collections.NewCollectionSizeProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.collections.SizeCheckCollectionProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.collections.SwapCollectionsProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.ConvertionProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.EqualsMethodProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.ReplacementProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.SetMethodProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.StringComparisonProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.ZeroTerminatedStringLengthProcessor;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.util.logger.Logger;

public final class USimulationModel {
  private USimulationModel() {}
  
  public static boolean hasSimulationModel(MethodCallPathElement methodCallElement, IMethodInfoProvider methodInfoProvider) {
    return getSimulationModelDescriptor(methodCallElement.getTargetMethod(), methodInfoProvider) != null;
  }
  
  /**
   * Returns true only when a descriptor exists and its operator's `shouldExecuteEmptyMethod` is
   * false. It returns false when no model applies.
   */
  public static boolean processSimulationModel(MethodCallPathElement methodCallElement, ISimulationContext context) {
    SimulationModelDescriptor descriptor = getSimulationModelDescriptor(methodCallElement.getTargetMethod(), context.getGuide().getMethodInfoProvider());
    IModelMethod method = methodCallElement.getTargetMethod();
    
    if (descriptor != null) {
      simulateModel(descriptor, context, method);
      // The result depends only on the operator, so it is the same whether or not `simulateModel`
      // succeeded.
      return !descriptor.getOperator().shouldExecuteEmptyMethod();
    } else {
      return false;
    }
  }

  /**
   * Catching `Throwable` means an unsupported operator or a processor error only produces a
   * warning, and the path simulation continues.
   */
  private static void simulateModel(SimulationModelDescriptor descriptor, ISimulationContext context, IModelMethod method) {
    try {
      IModelProcessor processor = getSimulationProcessor(descriptor.getOperator(), method);
      IAssignmentSimulator assignSimulator = processor.process(descriptor, context);
      
      if (assignSimulator != null) {
        PathSimulationState simulationState = context.getSimulationState();
        // For a constructor model the result is written into the object being constructed;
        // otherwise it goes to the region receiving the call's return value.
        Region targetRegion = descriptor.isConstructor() ? simulationState.getEnvironment().peekCallStackVariables().getTargetObjectRegion()
            : simulationState.getEnvironment().peekCallStackVariables().getReturnedRegion() ;
        
        // When the frame has no such region, the processor still ran but no assignment is applied.
        if (targetRegion != null) {
          assignSimulator.simulate(context, targetRegion);
        }
      }
    } catch (Throwable t) {
      Logger.INSTANCE.warn("Cannot simulate model (" + descriptor.getOperator() + ")", t);
    }
  }
  
  public static SimulationModelDescriptor getSimulationModelDescriptor(IModelMethod targetMethod, IMethodInfoProvider methodInfoProvider) {
    if (targetMethod == null) {
      return null;
    }
    
    // The property stored under `SIMULATION` is cast directly. Any other type there raises
    // `ClassCastException` to the caller.
    return (SimulationModelDescriptor)methodInfoProvider.getModelProperty(targetMethod, ModelAspectId.SIMULATION);
  }
  
  /**
   * Operators are compared by identity. Each of the 14 operators the interpreter's `_OPERATORS`
   * table can produce has a branch here.
   */
  public static IModelProcessor getSimulationProcessor(Operator operator, IModelMethod method) {
    if (operator == StringOperator.COMPARE) {
      return StringComparisonProcessor.INSTANCE;
    } else if (operator == StringOperator.REPLACE) {
      return ReplacementProcessor.INSTANCE;
    } else if (operator == StringOperator.CONVERT) {
      return ConvertionProcessor.INSTANCE;
    } else if (operator == Operator.NEW) {
      return AllocationMethodProcessor.INSTANCE;
    } else if (operator == StringOperator.LENGTH) {
      return ZeroTerminatedStringLengthProcessor.INSTANCE;
    } else if (operator == StringOperator.SET) {
      return SetMethodProcessor.INSTANCE;
    } else if (operator == Operator.EQUALS) {
      return EqualsMethodProcessor.INSTANCE;
    } else if (operator == ModelOperator.REALLOCATION) {
      return ReallocationMethodProcessor.INSTANCE;
    } else if (operator == CollectionOperator.NEW_SIZE) {
      return NewCollectionSizeProcessor.INSTANCE;
    } else if (operator == CollectionOperator.SWAP) {
      return SwapCollectionsProcessor.INSTANCE;
    } else if (operator == CollectionOperator.DECREASE_SIZE) {
      return DecreaseCollectionSizeProcessor.INSTANCE;
    } else if (operator == CollectionOperator.INCREASE_SIZE) {
      return IncreaseCollectionSizeProcessor.INSTANCE;
    } else if (operator == CollectionOperator.SIZE_CHECK) {
      return SizeCheckCollectionProcessor.INSTANCE;
    } else if (operator == CollectionOperator.EMPTY_CHECK) {
      return EmptyCheckCollectionProcessor.INSTANCE;
    } else {
      // Inside `simulateModel` this exception is caught and logged as a warning.
      throw new UnsupportedOperationException("Unsupported operation: " + operator);
    }
  }
}
