/*
 * Forward-direction strategy for the symbolic path simulator. It tells the shared simulation
 * machinery how method entry and exit are recognised, how assignments write values into regions,
 * how structures are copied field by field, and how variable scopes are opened as path elements
 * are stepped into. Assignments and copies dispatch on the region kind through IRegionVisitor:
 * scalar regions receive values, structure regions recurse over their fields, and array regions as
 * direct targets or sources are rejected. Entering an element opens every scope between the last
 * processed one and the element's own scope, outermost first, and binds method or catch parameters
 * on the way. Catch binding consumes the environment's thrown region and then clears it.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.CompositePathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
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
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.ForwardMethodEnteringSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.ScopeBoundaryExecutor;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelLambdaMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Collection;

public final class ForwardSimulationDirection extends SimulationDirection {

  /**
   * Private so that INSTANCE at the bottom is the only object; it holds no fields, so all callers
   * can share it.
   */
  private ForwardSimulationDirection() {}

  @Override
  public boolean isMethodExiting(IPathElement element) {
    return element instanceof MethodExit;
  }

  @Override
  public boolean isMethodEntering(IPathElement element) {
    return element instanceof MethodEntering;
  }

  @Override
  public PathDirection getPathDirection() {
    return PathDirection.FORWARD;
  }

  @Override
  public PerformanceMeter getPerformanceMeter() {
    return UProfiler.getMeter("Forward simulation");
  }

  @Override
  public IFlowPathElementPointer getFirstSignificantElement(IViolation violation) {
    // Going forward, simulation of a violation starts at the beginning of its path.
    return violation.getBeginning();
  }

  @Override
  public boolean executeNewValueAssignment(ISimulationContext context, Value value, Region targetRegion) {
    // The value is written into the region as is, with no listener notification here, and the
    // method always returns false.
    context.getSimulationState().setValue(targetRegion, value, context);
    return false;
  }

  @Override
  public void executeUnknownValueAssignment(final ISimulationContext context, final UnknownTypedValue unknownTypedValue, final Region targetRegion) {
    final IModelGeneralType type = unknownTypedValue.getType();
    targetRegion.accept(new IRegionVisitor() {

      public void visitScalarRegion(ScalarRegion region) {
        UnknownValue rhsValue = USimulationState.createValueWithType(context, type);
        context.getSimulationState().setValue(targetRegion, rhsValue, context);
        context.getListener().regionAssignment(targetRegion, rhsValue, RegionAssignmentInfo.getOrCreate(0));
      }

      public void visitArrayRegion(ArrayRegion region) {
        throw new UnsupportedOperationException();
      }

      public void visitStructureRegion(StructureRegion region) {
        executeValueProviderAssignment(context, UnknownValueProvider.getInstance(), targetRegion);
      }
    });
  }

  @Override
  public void executeValueProviderAssignment(final ISimulationContext context, final IValueProvider valueProvider, Region targetRegion) {
    // A structure target recurses over its fields. A scalar target normally gets its value from
    // the provider, but array references take a separate path below.
    targetRegion.accept(new IRegionVisitor() {
      
      public void visitStructureRegion(StructureRegion region) {
        executeValueProviderAssignment(context, valueProvider, (StructureRegion) region, null, false);
      }

      public void visitScalarRegion(ScalarRegion region) {
        IModelGeneralType regionType = region.getType();
        // For an array-typed scalar the region holds a reference: unless it is null, the
        // referenced array region is fetched and, when its components are not arrays themselves,
        // the provider is attached to it.
        if (targetRegion == region &&
             regionType.isArray()) {
          final IModelGeneralType componentType = regionType.getComponentType();
          Value value = USimulationStateReading.getRegionValue(context.getSimulationState(), region);
          if (!(value instanceof NullReference)) {
            final ArrayRegion arrayRegion = context.getSimulationState()
                .getArrayReferenceTarget(context, componentType, regionType, region);
            if (!componentType.isArray()) {
              arrayRegion.setValueProvider(valueProvider);
            }
          }
          
          // Scans the sub-region bindings of every region for a FieldBinding that points at this
          // region, that is, whether the array reference is held in a structure field.
          boolean initializeValue = false;
          Collection<Region> regions = context.getSimulationState().getRegions();
          for (Region parentRegion : regions) {
            for (SubRegionBinding binding : context.getSimulationState().getSubRegionBindings(parentRegion)) {
              if (binding instanceof FieldBinding &&
                    binding.getRegion().equals(region))
              {
                initializeValue = true;
                break;
              }
              if (initializeValue) {
                break;
              }
            }
          }
          // The scalar reference itself is left alone for the "cpp" dialect, for references that
          // are not fields, and for array-initializer providers. So outside that dialect only
          // field-held references with another provider also get a value from the provider.
          if ("cpp".equals(context.getLanguageDialect().getId()) || 
                !initializeValue || 
                    valueProvider instanceof ArrayInitValueProvider)
          {
            return;
          }
          
        }
        // Non-array scalars always reach this call; array references reach it only when the checks
        // above did not return.
        assignValueAssociatedWithRegion(context, valueProvider, region, regionType);
      }

      public void visitArrayRegion(ArrayRegion region) {
        throw new UnsupportedOperationException();
      }
    });
  }

  private void assignValueAssociatedWithRegion(ISimulationContext context, IValueProvider valueProvider, Region region, IModelGeneralType regionType) {
    // An unknown provider leaves the region untouched. Otherwise the provider's value for the
    // region type is written and the listener is notified, a step that executeNewValueAssignment
    // alone does not take.
    if (!USimulationState.isUnknown(valueProvider)) {
      Value value = USimulationState.getValue(valueProvider, regionType);
      executeNewValueAssignment(context, value, region);
      context.getListener().regionAssignment(region, value, RegionAssignmentInfo.getOrCreate(0));
    }
  }

  @Override
  public void executeValueProviderAssignment(ISimulationContext context, IValueProvider valueProvider, StructureRegion region, IModelType assignedFieldsProvider, boolean bInitializedNotUsedFields) {
    // Picks the fields to walk: all instance fields of the structure type when unused fields must
    // be initialised or the provider is known, otherwise only the fields already present as
    // sub-regions of this region.
    IModelType type = USimulationState.getStructureType(region);
    Collection<IModelField> fields;
    if (bInitializedNotUsedFields ||
        !USimulationState.isUnknown(valueProvider)) {
      fields = UModelField.getAllInstanceFields(type);
    } else {
      fields = region.getSubRegionKeys();
    }
    boolean assignedFieldsProviderExists = assignedFieldsProvider != null;
    for (IModelField field : fields) {
      // A non-null assignedFieldsProvider restricts the walk to the fields that type contains;
      // null means every selected field.
      if (assignedFieldsProviderExists && !containsField(assignedFieldsProvider, field)) {
        continue;
      }
      Region fieldRegion = context.getSimulationState().getFieldRegion(region, field);
      // A nested structure field is filled from its own value provider, not the outer one, and is
      // walked without the field filter. Scalar fields take the outer provider.
      if (fieldRegion instanceof StructureRegion) {
        StructureRegion structRegion = (StructureRegion)fieldRegion;
        executeValueProviderAssignment(context, structRegion.getValueProvider(), structRegion, null, bInitializedNotUsedFields);
      } else {
        executeValueProviderAssignment(context, valueProvider, fieldRegion);
      }
    }
  }

  @Override
  public void executeValueCopying(final ISimulationContext context, final Region sourceRegion, final Region targetRegion) {
    // Dispatches on the kind of the source region. For scalars the target is written whatever its
    // kind, and copying from an array region throws.
    sourceRegion.accept(new IRegionVisitor() {

      @Override
      public void visitArrayRegion(ArrayRegion region) {
        throw new UnsupportedOperationException("Arrays copying is not supported");
      }

      @Override
      public void visitScalarRegion(ScalarRegion region) {
        SimulationState simulationState = context.getSimulationState();
        Value value = USimulationState.getRegionValue(context, sourceRegion);
        simulationState.setValue(targetRegion, value, context);
      }

      @Override
      public void visitStructureRegion(StructureRegion sourceStructureRegion) {
        // Copying a structure into a non-structure target is silently skipped.
        if (!(targetRegion instanceof StructureRegion)) {
          return;
        }
        StructureRegion targetStructureRegion = (StructureRegion)targetRegion;
        IModelType targetRegionType = USimulationState.getStructureType(targetStructureRegion);
        boolean targetRegionTypeExists = targetRegionType != null;
        // Only fields present in both regions are copied, and only those the target type declares
        // when that type is known. Each field is copied recursively and then reported as a region
        // copy.
        for (IModelField field : USimulationState.getExistingFields(sourceStructureRegion, targetStructureRegion)) {
          if (targetRegionTypeExists && !containsField(targetRegionType, field)) {
            continue;
          }
          SimulationState simulationState = context.getSimulationState();
          Region sourceFieldRegion = simulationState.getFieldRegion(sourceStructureRegion, field);
          Region targetFieldRegion = simulationState.getFieldRegion(targetStructureRegion, field);
          executeValueCopying(context, sourceFieldRegion, targetFieldRegion);
          context.getListener().regionCopy(sourceFieldRegion, targetFieldRegion);
        }
      }
    });
  }

  @Override
  public IPathElementVisitor createPathElementExecutor(PathElementSimulator pathElementSimulator) {
    // Each element is visited by the forward executor and then by the temporary-variable
    // collector, in the array's order.
    return new CompositePathElementVisitor(new IPathElementVisitor[] {
        pathElementSimulator.new ForwardPathElementExecutor(),
        pathElementSimulator.new TemporaryVariablesCollector()});
  }

  @Override
  public void updateRuleState(SimulationBasedRuleEnforcer.RuleState state, FlowPath path) {
    // The rule is switched on once the forward context has no checkpoints left, and this runs only
    // while it is still inactive.
    if (!state.isActive() && !path.getForwardContext().getCheckPoints().hasNext()) {
      state.activate();
    }
  }

  @Override
  public boolean shouldntBePreprocessed(IPathElement element) {
    return false;
  }

  @Override
  public void checkPreviousAddedElement(ISimulationContext context, IPathElement previousAddedPathElement, IPathElement element) {
    // A preceding conditional is executed against the element that follows it, so the chosen
    // branch is the successor's. Loop data is saved after a method entering that is not followed
    // directly by an exit, and restored at an exit that does not follow an entering directly. A
    // call that exits immediately therefore neither saves nor restores, which keeps the pairs
    // matched.
    super.checkPreviousAddedElement(context, previousAddedPathElement, element);
    if (previousAddedPathElement instanceof IConditional) {
      PathElementSimulator.createExecutor((IConditional) previousAddedPathElement).execute(context, element);
    } else if (previousAddedPathElement instanceof MethodEntering && !(element instanceof MethodExit)) {
      context.storeLoopData();
    } else if (element instanceof MethodExit && !(previousAddedPathElement instanceof MethodEntering)) {
      context.restoreLoopData();
    }
  }

  @Override
  public boolean executeInitialElement() {
    // Going forward, the first element of a path is simulated like any other.
    return true;
  }

  @Override
  protected void equateFormalAndActualParameter(ISimulationContext context, MethodVariables resultMethodVariables, ISimpleLValue parameter, Region actualParameterRegion) {
    // The formal parameter gets a separate region shaped like the actual one, not an alias of it.
    // Field by field it receives equal values and is then registered for the parameter in the
    // callee's variables.
    Region formalParameterRegion = actualParameterRegion.createSimilarRegion(context.getSimulationState());
    initializeWithEqualValues(context, actualParameterRegion, formalParameterRegion);
    resultMethodVariables.setRegion(parameter, formalParameterRegion);
  }

  private void initializeWithEqualValues(ISimulationContext context, Region actualParameterRegion, Region formalParameterRegion) {
    SimulationState simulationState = context.getSimulationState();
    // Recurses over all instance fields of the actual's structure type. The casts require the
    // formal region to be a structure whenever the actual one is. Scalars take the actual's
    // current value directly.
    if (actualParameterRegion instanceof StructureRegion) {
      StructureRegion actualParameter = (StructureRegion)actualParameterRegion;
      StructureRegion formalParameter = (StructureRegion)formalParameterRegion;
      IModelType modelType = USimulationState.getStructureType(actualParameter);
      Collection<IModelField> fields = UModelField.getAllInstanceFields(modelType);
      for (IModelField field : fields) {
        Region fieldOfActualParameter = simulationState.getFieldRegion(actualParameter, field);
        Region fieldOfFormalParameter = simulationState.getFieldRegion(formalParameter, field);
        initializeWithEqualValues(context, fieldOfActualParameter, fieldOfFormalParameter);
      }
    } else {
      simulationState.setValue(formalParameterRegion, USimulationState.getRegionValue(context, actualParameterRegion));
    }
  }

  @Override
  public Value[] calculateReplacementOperands(AbstractSimulationState simulationState, ArrayRegion destinationRegion, Value destination) {
    // A fresh unknown value is written into the destination array region, and the result pairs the
    // old destination value with that new value, in that order.
    final Value result = simulationState.createUnknownValue();
    simulationState.setValue(destinationRegion, result);
    return new Value[] {destination, result};
  }

  @Override
  public void updateSimulationContextForEnteredScope(ISimulationContext context, IPathElement element, ISimulatorExtension extension) {
    // Method exits and scope ends open no scopes.
    if ((element instanceof MethodExit) || (element instanceof IScopeEnd)) {
      return;
    }
    final PathSimulationState simulationState = context.getSimulationState();
    // Scope opening starts below the innermost variable scope of the top call frame, or from
    // nothing when that frame has none. When any parameters get bound, the extension updates the
    // state for the element's CFG.
    ScopeVariables topmostVariableScope = ((MethodVariables) simulationState.getEnvironment().peekCallStackVariables()).getLastVariableScope();
    boolean bParametersWereAdded = addScopes(context, (topmostVariableScope != null) ? topmostVariableScope.getScope() : null, UPathElement.getElementScope(element), true);
    if (bParametersWereAdded) {
      extension.updateSimulationStateForCfg(simulationState, element.getCfgElement().getCfg());
    }
  }

  private static boolean addScopes(ISimulationContext context, VariableVisibilityScope lastProcessedScope, VariableVisibilityScope elementScope, boolean bShouldBindParameters) {
    // Returns false when the scope is null or when it reaches the last processed one. Otherwise it
    // opens the enclosing scopes first and this one last. For example, with the last processed
    // scope being method body M and the element in block B inside loop L inside M, L is opened and
    // then B.
    if (elementScope == null)
      return false;

    if (lastProcessedScope != null && lastProcessedScope.equals(elementScope)) {
      return false;
    }

    boolean bNewShouldBindParameters = bShouldBindParameters;
    // Inside a lambda's parameter scope the enclosing scopes are opened without binding, while the
    // lambda's own parameters still follow the incoming flag.
    if (elementScope instanceof MethodParameterScope &&
        elementScope.getMethod() instanceof IModelLambdaMethod) {
      bNewShouldBindParameters = false;
    }
    VariableVisibilityScope enclosingScope = elementScope.getEnclosingScope();
    boolean result = addScopes(context, lastProcessedScope, enclosingScope, bNewShouldBindParameters);
    // The bitwise |= (rather than ||) makes sure this scope is always started, even when an
    // enclosing scope already bound parameters.
    result |= visitScopeStart(elementScope, context, bShouldBindParameters);
    return result;
  }

  private static boolean visitScopeStart(VariableVisibilityScope scope, ISimulationContext context, boolean bShouldBindParameters) {

    // Every scope is started in the state. Only method-parameter and catch-parameter scopes bind
    // parameters, only when binding is on, and only they report true.
    ScopeBoundaryExecutor.startScope(context.getSimulationState(), scope);

    if (scope instanceof MethodParameterScope && bShouldBindParameters) {
      ForwardMethodEnteringSimulator.bindParameters(context, (MethodParameterScope) scope);
      return true;
    } else if ((Object) scope instanceof CatchBlockParameterScope && bShouldBindParameters) {
      bindParameters(context, (CatchBlockParameterScope)(Object) scope);
      return true;
    }

    return false;
  }

  public static void bindParameters(ISimulationContext context, CatchBlockParameterScope scope) {
    // Nothing is bound when no thrown value is pending in the environment.
    PathSimulationState simulationState = context.getSimulationState();
    Region thrownRegion = simulationState.getEnvironment().getThrownRegion();
    if (thrownRegion == null) {
      return;
    }

    IParameter formalParameter = scope.getParameter();

    Region formalParameterRegion = USimulationState.getRegion(context, formalParameter);
    if (formalParameter.getType().isByRef() &&
        formalParameterRegion instanceof ScalarRegion) {
      // a by-reference catch parameter receives the thrown value through its referenced target
      formalParameterRegion = USimulationState.getReferenceTargetIfCan((ScalarRegion)formalParameterRegion, context);
      // When the reference target cannot be resolved, the thrown region is still removed and
      // cleared, so the exception is consumed without a binding.
      if (formalParameterRegion == null) {
        SimulationState.removeRegion(thrownRegion, context);
        simulationState.getEnvironment().setThrownRegion(null);
        return;
      }
    }
    // Copies the thrown value forward into the catch parameter. The thrown region is then removed
    // and reset to null, so a later catch scope finds nothing to bind.
    USimulationState.copyValue(context, thrownRegion, formalParameterRegion, ForwardSimulationDirection.INSTANCE);
    SimulationState.removeRegion(thrownRegion, context);
    simulationState.getEnvironment().setThrownRegion(null);
  }

  /**
   * The single shared instance, also passed to the copy in catch binding above.
   */
  public static final SimulationDirection INSTANCE = new ForwardSimulationDirection();
}
