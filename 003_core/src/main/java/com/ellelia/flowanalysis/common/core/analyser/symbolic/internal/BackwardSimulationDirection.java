/*
 * Backward strategy for the symbolic simulator: the path is walked from its end, so a
 * MethodEntering counts as leaving a method and a MethodExit as entering one. A violation's first
 * significant element is its end, and the initial element is not executed. Assignments become
 * constraints rather than overwrites: a new value is equated with what the target already holds,
 * and copying equates source and target. Value providers are pushed down through structure fields
 * and array elements. On entering an element, scopes are unwound outward from the last recorded
 * one, binding parameters and ending each scope passed.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PathDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathElementSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.BackwardMethodExitingSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.ScopeBoundaryExecutor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stateless; INSTANCE is the only instance because the constructor is private.
 */
public final class BackwardSimulationDirection extends SimulationDirection {

  private BackwardSimulationDirection() {}

  @Override
  public boolean isMethodExiting(IPathElement element) {
    return element instanceof MethodEntering;
  }

  @Override
  public boolean isMethodEntering(IPathElement element) {
    return element instanceof MethodExit;
  }

  @Override
  public PathDirection getPathDirection() {
    return PathDirection.BACKWARD;
  }

  @Override
  public PerformanceMeter getPerformanceMeter() {
    return UProfiler.getMeter("Backward simulation");
  }

  @Override
  public IFlowPathElementPointer getFirstSignificantElement(IViolation violation) {
    return violation.getEnd();
  }

  /**
   * Returns true when the target region holds no value yet, leaving nothing to constrain;
   * otherwise it equates the values and returns false.
   */
  @Override
  public boolean executeNewValueAssignment(ISimulationContext context, Value rhsValue, Region targetRegion) {
    SimulationState simulationState = context.getSimulationState();
    Value targetRegionValue = simulationState.getValue(targetRegion);
    if (targetRegionValue == null) {
      return true;
    } else if (rhsValue instanceof StringConstant) {
      // Sometimes, while a row of the form s = "" occurs, the region contains a structure
      // region that points to array region which contains string values
      //
      // This requires that rhs should be assigned to actual string hidden in the array.
      Value reference = simulationState.getValue(targetRegion);
      // A string constant assigned to a region whose value references an ArrayRegion is
      // constrained against the array's own value, the string hidden behind the reference.
      Region referenceTarget = simulationState.getReferenceTarget(reference);
      if (referenceTarget instanceof ArrayRegion) {
        targetRegionValue = simulationState.getValue(referenceTarget);
        if (targetRegionValue == null) {
          return true;
        }
      }
    }

    // Walking backward, the target's existing value is the one seen later on the path, so it is
    // equated with the right-hand side instead of being replaced.
    USimulationStateMerging.setEquals(rhsValue, targetRegionValue, context);
    return false;
  }

  @Override
  public void executeUnknownValueAssignment(ISimulationContext context, UnknownTypedValue unknownTypedValue,
      Region targetRegion) {
    // We don't fail on assigning a unknown value in the simulation
    context.getListener().regionAssignment(targetRegion, null, RegionAssignmentInfo.getOrCreate(0L));
  }

  @Override
  public void executeValueProviderAssignment(ISimulationContext context, final IValueProvider valueProvider,
      Region targetRegion) {
    // Dispatch by region kind: structures recurse into their fields, scalars are handled as array
    // references or plain values, and visiting an array region directly throws.
    targetRegion.accept(new IRegionVisitor() {

      @Override
      public void visitStructureRegion(StructureRegion region) {
        executeValueProviderAssignment(context, valueProvider, region, null, false);
      }

      @Override
      public void visitScalarRegion(ScalarRegion region) {
        IModelGeneralType regionType = region.getType();
        // An array-typed scalar is a reference, so the provider is applied to the array it points
        // to and to each of its elements.
        if (targetRegion == region && regionType.isArray()) {
          // If the modified data is an element in array
          PathSimulationState simulationState = context.getSimulationState();
          Region target = USimulationStateReading.getReferenceTarget(simulationState, region);
          Value targetValue = simulationState.getValue(target);
          StringConstant emptyString = UStringsSimulation.getEmptyString(context.getLanguageDialect());
          // A referenced value that is not yet a string constant is constrained to the dialect's
          // empty string; this is skipped when the dialect defines none.
          if (!(targetValue instanceof StringConstant) && emptyString != null) {
            USimulationStateMerging.setEquals(targetValue, emptyString, context);
          }
          ArrayRegion arrayRegion = simulationState.getArrayReferenceTarget(context, regionType.getComponentType(),
              regionType, region);
          arrayRegion.setValueProvider(valueProvider);
          // An array region with no value yet gets the empty string, matching the constraint
          // placed on the reference above.
          if (simulationState.getValue(arrayRegion) == null && emptyString != null) {
            // Before the modification, array pointed to empty string and now points to other array
            simulationState.setValue(arrayRegion, emptyString);
          }
          // Copy the elements to avoid ConcurrentModificationException
          Collection<Region> elements = new ArrayList<Region>(arrayRegion.getSubRegions());
          for (Region elementRegion : elements) {
            // Null sub-regions are skipped.
            if (elementRegion == null) {
              continue;
            }
            executeValueProviderAssignment(context, valueProvider, elementRegion);
          }
        } else {
          // Plain scalar: the provider yields a value for the region's type, which is constrained
          // against the region's current value and then reported to the listener.
          Value value = USimulationState.getValue(valueProvider, regionType);
          BackwardSimulationDirection.this.executeNewValueAssignment(context, value, region);
          context.getListener().regionAssignment(region, value, RegionAssignmentInfo.getOrCreate(0L));
        }
      }

      @Override
      public void visitArrayRegion(ArrayRegion region) {
        // Arrays are reached only through the scalar that references them, never by visiting the
        // array region directly.
        throw new UnsupportedOperationException();
      }
    });
  }

  @Override
  public void executeValueProviderAssignment(ISimulationContext context, IValueProvider valueProvider,
      StructureRegion region, IModelType assignedFieldsProvider, boolean initializedNotUsedFields) {
    // Field choice: with initializedNotUsedFields and a defined type, every instance field is
    // covered, even ones with no sub-region yet; otherwise only fields that already have
    // sub-regions. A null assignedFieldsProvider lets every chosen field through.
    IModelType type = region.getType().getDefined();
    Collection<IModelField> fields;
    if (initializedNotUsedFields && type != null) {
      fields = UModelField.getAllInstanceFields(type);
    } else {
      fields = region.getSubRegionKeys();
    }
    for (IModelField field : fields) {
      if (assignedFieldsProvider == null || containsField(assignedFieldsProvider, field)) {
        Region fieldRegion = region.getFieldRegion(field);
        executeValueProviderAssignment(context, valueProvider, fieldRegion);
      }
    }
  }

  @Override
  public void executeValueCopying(ISimulationContext context, Region sourceRegion, Region targetRegion) {
    USimulationStateMerging.setEquals(context, sourceRegion, targetRegion, false);
  }

  @Override
  public IPathElementVisitor createPathElementExecutor(PathElementSimulator pathElementSimulator) {
    return pathElementSimulator.new BackwardPathElementExecutor();
  }

  @Override
  public void updateRuleState(SimulationBasedRuleEnforcer.RuleState state, FlowPath path) {
    // NOP
  }

  @Override
  protected void equateFormalAndActualParameter(ISimulationContext context, MethodVariables resultMethodVariables,
      ISimpleLValue parameter, Region actualParameterRegion) {
    // Binding is done by aliasing: the formal parameter is given the actual parameter's region
    // itself, so constraints on either apply to both.
    resultMethodVariables.setRegion(parameter, actualParameterRegion);
  }

  @Override
  public boolean executeInitialElement() {
    return false;
  }

  @Override
  public void updateSimulationContextForEnteredScope(ISimulationContext context, IPathElement element,
      ISimulatorExtension extension) {
    if (element instanceof MethodEntering) {
      // Since we exit the method, we do nothing
      return;
    }
    // Unwinds scopes from the innermost recorded one toward the element's scope, treating each as
    // started, since walking backward reaches a scope's start last.
    PathSimulationState simulationState = context.getSimulationState();
    MethodVariables methodVariables = (MethodVariables)simulationState.getEnvironment().peekCallStackVariables();
    ScopeVariables lastScopeVariables = methodVariables.getLastVariableScope();
    if (lastScopeVariables == null) {
      return;
    }
    VariableVisibilityScope elementScope = UPathElement.getElementScope(element);
    VariableVisibilityScope scope = lastScopeVariables.getScope();
    // The loop ends on a null scope or on reaching the element's scope; when the element has no
    // scope, it continues until no enclosing scope remains.
    while (!(scope == null || (elementScope != null && elementScope.equals(scope)))) {
      if (scope instanceof MethodParameterScope) {
        // New method scope has been entered
        extension.updateSimulationStateForCfg(simulationState, element.getCfgElement().getCfg());
      }
      visitScopeStart(context, scope);
      if (scope instanceof MethodParameterScope
          && UFlags.isLambdaMethod(((MethodParameterScope)scope).getMethod().getFlags())) {
        return; // lambda method can not access variable outside of its scope
      }
      scope = scope.getEnclosingScope();
    }
  }

  /**
   * Parameters are bound before the scope is ended, so the ending step sees the formal parameters
   * tied to their regions.
   */
  public static void visitScopeStart(ISimulationContext context, VariableVisibilityScope scope) {
    if (scope instanceof MethodParameterScope) {
      BackwardMethodExitingSimulator.bindParameters(context, (MethodParameterScope)scope);
    }
    ScopeBoundaryExecutor.endScope(context, scope);
  }

  @Override
  public boolean shouldntBePreprocessed(IPathElement element) {
    // Definitions are excluded from preprocessing in this direction.
    return element instanceof IDefinition;
  }

  @Override
  public Value[] calculateReplacementOperands(AbstractSimulationState simulationState, ArrayRegion destinationRegion,
      Value destination) {
    // The destination gets a fresh unknown value and the old one is returned second; for example,
    // a region holding v1 is set to a new unknown u, and the result is [u, v1].
    Value newDestination = simulationState.createUnknownValue();
    simulationState.setValue(destinationRegion, newDestination);
    return new Value[] { newDestination, destination };
  }

  public static final SimulationDirection INSTANCE = new BackwardSimulationDirection();
}
