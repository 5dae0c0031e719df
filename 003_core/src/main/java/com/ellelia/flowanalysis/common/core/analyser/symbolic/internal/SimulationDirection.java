/*
 * Static helpers for forward symbolic simulation. They assign unknown or provider-derived values
 * into scalar and structure regions, walking structures field by field, and copy values between
 * regions. They also start the visibility scopes that a path element enters, bind method and catch
 * parameters, and track loop context between consecutive path elements. Finally they build the
 * MethodVariables frame for a method, creating its target object and actual parameter regions and
 * equating them with the formal parameters. Every helper reads and writes the context's simulation
 * state, and several report assignments or copies to the context listener; the region visitors
 * here throw UnsupportedOperationException for array regions.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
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
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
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
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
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
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.MethodEnteringSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.ScopeBoundaryExecutor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelLambdaMethod;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.UArrays;

import java.util.Collection;

/**
 * Holds only static helpers; the private constructor below keeps it from being instantiated.
 */
public class SimulationDirection {

    private SimulationDirection() {
    }

   /**
    * Chooses the assignment by region kind. A scalar gets a fresh unknown value built from the
    * type of unknownTypedValue, not from the region's own type, and the listener is told with the
    * assignment info from getOrCreate(0L). A structure is routed through the value-provider path
    * with UnknownValueProvider. Array regions are rejected.
    */
   public static void executeUnknownValueAssignment(final ISimulationContext context,
                                              final UnknownTypedValue unknownTypedValue, final Region targetRegion) {
      final IModelGeneralType type = unknownTypedValue.getType();

      targetRegion.accept(new IRegionVisitor() {

         @Override
         public void visitScalarRegion(ScalarRegion region) {
             final UnknownValue rhsValue = USimulationState.createValueWithType(context, type);
             context.getSimulationState().setValue(targetRegion, rhsValue, context);
             context.getListener().regionAssignment(targetRegion, rhsValue, RegionAssignmentInfo.getOrCreate(0L));
         }

         @Override
         public void visitArrayRegion(ArrayRegion region) {
            throw new UnsupportedOperationException();
         }

         @Override
         public void visitStructureRegion(StructureRegion region) {
            // With an unknown provider the structure overload visits only sub-regions that already
            // exist, and assignValueAssociatedWithRegion leaves scalar fields unchanged; only the
            // array-reference handling can act here.
            executeValueProviderAssignment(context, UnknownValueProvider.getInstance(), targetRegion);
         }
      });
   }

   /**
    * Structures are expanded field by field through the structure overload, with no field filter
    * and bInitializedNotUsedFields false. Scalars receive a value derived from the provider,
    * except for the array-reference cases filtered out below.
    */
   public static void executeValueProviderAssignment(final ISimulationContext context,
         final IValueProvider valueProvider, final Region targetRegion) {
      targetRegion.accept(new IRegionVisitor() {

         @Override
         public void visitStructureRegion(StructureRegion oRegion) {
            executeValueProviderAssignment(context, valueProvider, oRegion, null, false);
         }

         @Override
         public void visitScalarRegion(ScalarRegion region) {
            IModelGeneralType regionType = region.getType();

            // Only an array-typed scalar that is the target region itself gets the special
            // handling; other scalars go straight to the assignment at the end.
            if (targetRegion == region && regionType.isArray()) {
               IModelGeneralType componentType = regionType.getComponentType();
               Value value = USimulationStateReading.getRegionValue(context.getSimulationState(), region);
               // A null array reference has no target array region, so no provider is attached to
               // it.
               if (!(value instanceof NullReference)) {
                  ArrayRegion arrayRegion = context.getSimulationState()
                        .getArrayReferenceTarget(context, componentType, regionType, region);
                  // For a multi-dimensional array (component is itself an array) the provider is
                  // not attached to the outer array region.
                  if (!componentType.isArray()) {
                     arrayRegion.setValueProvider(valueProvider);
                  }
               }

               // The flag becomes true when any region in the state has a FieldBinding whose
               // region is this scalar.
               boolean isArrayRegionComesFromUninitializedField = false;

               // look for a field binding that owns this array region
               Collection<Region> contextRegions = context.getSimulationState().getRegions();
               for (Region contextSymbolicRegion : contextRegions) {
                  for (SubRegionBinding subRegionBinding : context.getSimulationState()
                        .getSubRegionBindings(contextSymbolicRegion)) {
                     if (subRegionBinding instanceof FieldBinding && subRegionBinding.getRegion().equals(region)) {
                        isArrayRegionComesFromUninitializedField = true;
                        break;
                     }
                     if (isArrayRegionComesFromUninitializedField) {
                        break;
                     }
                  }
               }

               // The scalar itself is overwritten only when the dialect id is not "cpp", the array
               // is field-bound and the provider is not an ArrayInitValueProvider; in every other
               // case only the provider attached above takes effect.
               if ("cpp".equals(context.getLanguageDialect().getId()) || !isArrayRegionComesFromUninitializedField
                     || valueProvider instanceof ArrayInitValueProvider) {
                  return;
               }
            }
            assignValueAssociatedWithRegion(context, valueProvider, region, regionType);
         }

         @Override
         public void visitArrayRegion(ArrayRegion oRegion) {
            throw new UnsupportedOperationException();
         }
      });
   }

   /**
    * Does nothing for an unknown provider, so the region keeps its current value. Otherwise the
    * provider yields a value for the region's type, which is stored and reported to the listener.
    */
   private static void assignValueAssociatedWithRegion(final ISimulationContext context,
         final IValueProvider valueProvider, final Region region, final IModelGeneralType regionType) {
      if (!USimulationState.isUnknown(valueProvider)) {
         Value value = USimulationState.getValue(valueProvider, regionType);
         context.getSimulationState().setValue(region, value, context);
         context.getListener().regionAssignment(region, value, RegionAssignmentInfo.getOrCreate(0L));
      }
   }

   /**
    * Chooses which fields to visit: all instance fields of the structure's type when
    * bInitializedNotUsedFields is set or the provider is known; otherwise only the sub-regions the
    * structure already has. A non-null assignedFieldsProvider keeps only fields declared by that
    * type or one of its supertypes. Nested structure fields recurse with their own value provider,
    * not the outer one; scalar fields receive the outer provider.
    */
   public static void executeValueProviderAssignment(ISimulationContext context, IValueProvider valueProvider,
         StructureRegion region, IModelType assignedFieldsProvider, boolean bInitializedNotUsedFields) {
      IModelType type = USimulationState.getStructureType(region);
      Collection<IModelField> fields;

      if (bInitializedNotUsedFields || !USimulationState.isUnknown(valueProvider)) {
         fields = UModelField.getAllInstanceFields(type);
      }
      else {
         fields = region.getSubRegionKeys();
      }

      // Computed once so the null check is not repeated for every field.
      boolean assignedFieldsProviderExists = assignedFieldsProvider != null;
      for (IModelField field : fields) {
         if (assignedFieldsProviderExists && !containsField(assignedFieldsProvider, field)) {
            continue;
         }

         Region fieldRegion = context.getSimulationState().getFieldRegion(region, field);
         if (fieldRegion instanceof StructureRegion) {
            StructureRegion structRegion = (StructureRegion)fieldRegion;
            // The recursion passes no field filter, so the assignedFieldsProvider restriction
            // applies only at the outermost level.
            executeValueProviderAssignment(context, structRegion.getValueProvider(), structRegion, null, bInitializedNotUsedFields);
         }
         else {
            executeValueProviderAssignment(context, valueProvider, fieldRegion);
         }
      }
   }

   /**
    * Dispatches on the source region's kind. Structure-to-structure copying walks the fields
    * present in both regions, and scalar copying moves the source value into the target region.
    * Array sources throw.
    */
   public static void executeValueCopying(final ISimulationContext context, final Region sourceRegion,
         final Region targetRegion) {
      sourceRegion.accept(new IRegionVisitor() {

         @Override
         public void visitStructureRegion(final StructureRegion sourceStructureRegion) {
            // A structure source with a non-structure target copies nothing.
            if (!(targetRegion instanceof StructureRegion)) {
               return;
            }
            StructureRegion targetStructureRegion = (StructureRegion)targetRegion;
            IModelType targetRegionType = USimulationState.getStructureType(targetStructureRegion);
            // When the target's structure type is known, fields whose declaring type is neither
            // that type nor one of its supertypes are skipped.
            boolean targetRegionTypeExists = targetRegionType != null;

            Collection<IModelField> fields = USimulationState.getExistingFields(sourceStructureRegion,
                  targetStructureRegion);
            for (IModelField field : fields) {
               if (targetRegionTypeExists && !containsField(targetRegionType, field)) {
                  continue;
               }

               SimulationState simulationState = context.getSimulationState();
               Region sourceFieldRegion = simulationState.getFieldRegion(sourceStructureRegion, field);
               Region targetFieldRegion = simulationState.getFieldRegion(targetStructureRegion, field);
               executeValueCopying(context, sourceFieldRegion, targetFieldRegion);
               // The listener is notified after the recursive copy, so copies of nested fields are
               // reported before the field that contains them.
               context.getListener().regionCopy(sourceFieldRegion, targetFieldRegion);
            }
         }

         @Override
         public void visitScalarRegion(ScalarRegion region) {
            SimulationState simulationState = context.getSimulationState();
            // The value is read through the context-aware USimulationState helper and stored on
            // the target whatever the target region's kind.
            Value value = USimulationState.getRegionValue(context, sourceRegion);
            simulationState.setValue(targetRegion, value, context);
         }

         @Override
         public void visitArrayRegion(ArrayRegion region) {
            throw new UnsupportedOperationException("Arrays copying is not supported");
         }
      });
   }

   /**
    * Note that assignment of empty string is not guaranteed.
    */
    public static final void executeEmptyStringAssignment(ISimulationContext context, ArrayRegion stringRegion) {
        // Only an UnknownValue is replaced with the dialect's empty string; any other current
        // value is left untouched.
        SimulationState simulationState = context.getSimulationState();
        Value arrayValue = simulationState.getValue(stringRegion);
        if (arrayValue instanceof UnknownValue) {
            context.getSimulationState().setValue(
                stringRegion,
                UStringsSimulation.getEmptyString(context.getLanguageDialect()),
                context
            );

            //Forget the old value of the arrayValue, cause the arrayValue remains the same
            //so it still points at the region that had a value of UnknownStringValue before assignment
            SimulationState.removeValue(arrayValue, context);
        }
    }

    /**
     * Combines the forward executor and the temporary-variable collector, both inner objects bound
     * to the given simulator, listed with the executor first.
     */
    public static IPathElementVisitor createPathElementExecutor(PathElementSimulator pathElementSimulator) {
        return new CompositePathElementVisitor(new IPathElementVisitor[] {
            pathElementSimulator.new ForwardPathElementExecutor(),
            pathElementSimulator.new TemporaryVariablesCollector()
        });
    }

    /**
     * An inactive rule state becomes active once the path's forward context has no more
     * checkpoints; an already active state is left as it is.
     */
    public static void updateRuleState(SimulationBasedRuleEnforcer.RuleState state, FlowPath path) {
        if (!state.isActive() && !path.getForwardContext().getCheckPoints().hasNext()) {
            state.activate();
        }
    }

    /**
     * Skips method exits and scope ends, which leave scopes rather than enter them. Compares the
     * element's scope with the innermost scope of the top call-stack frame, then starts every
     * scope between them. When any started scope bound parameters, the extension updates the state
     * for the element's CFG.
     */
    public static void updateSimulationContextForEnteredScope(ISimulationContext context, IPathElement element,
            ISimulatorExtension simulatorExtension) {
        if ((element instanceof MethodExit) || element instanceof IScopeEnd) {
            return;
        }

        PathSimulationState simulationState = context.getSimulationState();
        // The top call-stack entry is cast to MethodVariables, so the frame must be of that kind
        // here.
        ScopeVariables topmostVariables = ((MethodVariables)simulationState.getEnvironment().peekCallStackVariables()).getLastVariableScope();
        // A frame with no scope yet gives null, which makes addScopes start the element's whole
        // enclosing chain.
        VariableVisibilityScope lastProcessedScope = topmostVariables == null ? null : topmostVariables.getScope();
        VariableVisibilityScope elementScope = UPathElement.getElementScope(element);

        if (addScopes(context, lastProcessedScope, elementScope, true)) {
            simulatorExtension.updateSimulationStateForCfg(simulationState, element.getCfgElement().getCfg());
        }
    }

    /**
     * Recurses outward through enclosing scopes until it reaches null or the last processed scope,
     * then starts scopes on the way back, outermost first. Example: last = A and element chain
     * C→B→A, so A stops the walk, then B starts, then C. If A is not on the chain, every scope up
     * to the outermost is started. Returns true when any started scope bound parameters.
     */
    private static boolean addScopes(ISimulationContext context, VariableVisibilityScope lastProcessedScope, VariableVisibilityScope elementScope,
            boolean bShouldBindParameters)
    {
        if (elementScope == null) {
            return false;
        }

        if (lastProcessedScope != null && lastProcessedScope.equals(elementScope)) {
            return false;
        }

        boolean bNewShouldBindParameters = bShouldBindParameters;
        // Scopes enclosing a lambda's parameter scope are started without parameter binding; the
        // lambda scope itself still uses the flag it received.
        if (elementScope instanceof MethodParameterScope && ((MethodParameterScope)elementScope).getMethod() instanceof IModelLambdaMethod) {
            bNewShouldBindParameters = false;
        }

        VariableVisibilityScope enclosingScope = elementScope.getEnclosingScope();
        boolean result = addScopes(context, lastProcessedScope, enclosingScope, bNewShouldBindParameters);

        // Evaluated after the recursion so outer scopes start first, and with a non-short-circuit
        // or so the scope is always started.
        result |= visitScopeStart(elementScope, context, bShouldBindParameters);

        return result;
   }

   /**
    * Always opens the scope in the simulation state. Parameters are bound only for method or catch
    * parameter scopes while binding is allowed, and only then does it return true.
    */
   private static boolean visitScopeStart(VariableVisibilityScope scope, ISimulationContext context,
                                          boolean bShouldBindParameters) {
        ScopeBoundaryExecutor.startScope(context.getSimulationState(), scope);

      if (scope instanceof MethodParameterScope && bShouldBindParameters) {
         MethodEnteringSimulator.bindParameters(context, (MethodParameterScope)scope);
         return true;
      }
        else if (scope instanceof CatchBlockParameterScope && bShouldBindParameters) {
        // Returns true even when the catch binding exits early because there is no thrown region.
        bindParameters(context, (CatchBlockParameterScope) scope);
            return true;
        }
      return false;
   }

    /**
     * Moves the thrown region into the catch parameter: its value is copied, then the region is
     * removed and the environment's thrown region is cleared. For a by-reference scalar parameter
     * the referenced target receives the copy.
     */
    private static void bindParameters(ISimulationContext context, CatchBlockParameterScope scope) {
        PathSimulationState simulationState = context.getSimulationState();
        Region thrownRegion = simulationState.getEnvironment().getThrownRegion();
        if (thrownRegion == null) {
            //In some cases catch scope start may occur without thrown region
            return;
        }

        IParameter formalParameter = scope.getParameter();
        Region formalParameterRegion = USimulationState.getRegion(context, formalParameter);
        if (formalParameter.getType().isByRef() && formalParameterRegion instanceof ScalarRegion) {
            formalParameterRegion = USimulationState.getReferenceTargetIfCan((ScalarRegion)formalParameterRegion, context);
            // A by-reference parameter without a target still consumes the thrown region, but
            // nothing is copied.
            if (formalParameterRegion == null) {
                //It means that formal parameter has null value
                //it is as if it points to nothing
                SimulationState.removeRegion(thrownRegion, context);
                simulationState.getEnvironment().setThrownRegion(null);
                return;
            }
        }

        USimulationState.copyValue(context, thrownRegion, formalParameterRegion);
        SimulationState.removeRegion(thrownRegion, context);
        simulationState.getEnvironment().setThrownRegion(null);
    }

    /**
     * Recomputes loop flags for the new element and tells the listener when they differ from the
     * previous ones. It then acts on the transition. After a conditional, the conditional's
     * executor runs against the element, which applies the branch taken. Entering a method body
     * stores loop data, and reaching a method exit from inside the body restores it; an entry
     * followed directly by its exit does neither, so stores and restores stay paired.
     */
    public static void checkPreviousAddedElement(ISimulationContext context, IPathElement previousAddedPathElement,
            IPathElement element)
    {
        // Read before initalizeLoopFlags so the old and new flags can both be passed to the
        // listener.
        long previousLoopFlags = context.getLoopFlags();
        long loopFlags = context.initalizeLoopFlags(element);
        if (previousLoopFlags != loopFlags) {
            context.getListener().loopContextChanged(context, previousAddedPathElement, element, previousLoopFlags, loopFlags);
        }

        if (previousAddedPathElement instanceof IConditional) {
            PathElementSimulator.createExecutor((IConditional) previousAddedPathElement).execute(context, element);
        }
        else if (previousAddedPathElement instanceof MethodEntering && !(element instanceof MethodExit)) {
            context.storeLoopData();
        }
        else if (element instanceof MethodExit && !(previousAddedPathElement instanceof MethodEntering)) {
            context.restoreLoopData();
        }
    }

    /**
     * Stores a fresh unknown value into the destination region and returns the given destination
     * value followed by that new value; the destination argument is returned as passed and is not
     * read from the region.
     */
    public static Value[] calculateReplacementOperands(AbstractSimulationState simulationState,
            ArrayRegion destinationRegion, Value destination)
    {
        Value result = simulationState.createUnknownValue();
        simulationState.setValue(destinationRegion, result);

        return new Value[] { destination, result };
    }

    /**
     * Selects the method: the call's target for an initial MethodExit that is to be executed,
     * otherwise the CFG's own method. Builds the frame from a target object, stack regions for the
     * actual parameters and, when the element has a scope, scope variables plus formal parameters
     * equated with the actuals.
     */
    public static final MethodVariables createMethodVariables(ISimulationContext context,
        IPathElement element, boolean bInitialElementIsToBeExecuted,
            Region targetObject) {
        IModelMethod method = getMethod(element, bInitialElementIsToBeExecuted);
        PathSimulationState simulationState = context.getSimulationState();
        IModelType declaringType = method.getDeclaringType();
        // Only non-static methods with a declaring type and no supplied target object get a target
        // created here; static methods keep a null target.
        if (targetObject == null && !UFlags.isStatic(method.getFlags()) && declaringType != null) {
            IModelGeneralType generalType = null;
            // Lambdas use the declaring type's general type directly, while other methods use the
            // type of the declaring type's this reference.
            if (UFlags.isLambdaMethod(method.getFlags())) {
                generalType = declaringType.toGeneralType();
            }
            else {
                generalType = ThisReference.get(declaringType).getType();
            }
            targetObject = createTargetObjectRegion(simulationState, generalType);
        }

        // The element's CFG can belong to a different method than the one chosen above, for an
        // initial MethodExit; createActualParameterRegions uses this difference to take types from
        // the called method's signature.
        IMethodCfg containingGraph = element.getCfgElement().getCfg();
        MethodVariables result = new MethodVariables(
            method,
            targetObject,
            createActualParameterRegions(containingGraph, method, simulationState),
            simulationState
        );

        VariableVisibilityScope scope = getElementScope(element, bInitialElementIsToBeExecuted);
        if (scope != null) {
            result.setTopmostScopeVariables(createScopeVariables(scope));
            MethodParameterScope parameterScope = getMethodParameterScope(scope);
            if (parameterScope != null) {
                // Equating happens only when some scope in the chain, including this one, is a
                // method parameter scope.
                equateFormalAndActualParameters(context, targetObject, result, parameterScope);
            }
        }
        return result;
    }

    /**
     * True when the field is declared by the type itself or by any type in its getAllSupertypes
     * array.
     */
    private static boolean containsField(IModelType type, IModelField field) {
        IModelType fieldDeclaringType = field.getDeclaringType();
        if (type.equals(fieldDeclaringType)) {
            return true;
        }

        return UArrays.contains(type.getAllSupertypes(), fieldDeclaringType);
    }

    /**
     * For an initial MethodExit to be executed, the method is the call's target; in every other
     * case it is the method owning the element's CFG.
     */
    private static IModelMethod getMethod(IPathElement element, boolean bExecuteInitialElement) {
        if (bExecuteInitialElement && (element instanceof MethodExit)) {
            return ((MethodExit) element).getMethodCall().getTargetMethod();
        }

        return element.getCfgElement().getCfg().getMethod();
    }

    /**
     * An initial MethodExit gives no scope, so no scope variables or parameter equating follow. A
     * scope end gives the scope it closes; any other element gives its own scope through
     * UPathElement.
     */
    private static VariableVisibilityScope getElementScope(IPathElement element, boolean bExecuteInitialElement) {
        if (bExecuteInitialElement && (element instanceof MethodExit)) {
            return null;
        }

        if (element instanceof IScopeEnd) {
            return ((IScopeEnd) element).getScope();
        }

        return UPathElement.getElementScope(element);
    }

    /**
     * The formal parameter gets a region shaped like the actual one, filled with equal values, and
     * is recorded in the frame under the parameter.
     */
    private static void equateFormalAndActualParameter(ISimulationContext context, MethodVariables resultMethodVariables,
            ISimpleLValue parameter, Region actualParameterRegion)
    {
        Region formalParameterRegion = actualParameterRegion.createSimilarRegion(context.getSimulationState());
        initializeWithEqualValues(context, actualParameterRegion, formalParameterRegion);
        resultMethodVariables.setRegion(parameter, formalParameterRegion);
    }

    /**
     * Structures are walked over every instance field of the actual region's type, and the formal
     * region is cast to StructureRegion, so both must have the same kind. Any non-structure region
     * copies the actual value into the formal region.
     */
    private static void initializeWithEqualValues(ISimulationContext context, Region actualParameterRegion,
            Region formalParameterRegion)
    {
        SimulationState simulationState = context.getSimulationState();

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
        }
        else {
            simulationState.setValue(formalParameterRegion, USimulationState.getRegionValue(context, actualParameterRegion));
        }
    }

    /**
     * Formal parameters are indexed by the actual parameter count, so the scope must declare at
     * least as many parameters as there are actual regions. The this reference of the scope
     * method's declaring type is then mapped to the target object, if both exist.
     */
    private static void equateFormalAndActualParameters(ISimulationContext context, Region targetObject,
            MethodVariables resultMethodVariables, MethodParameterScope parameterScope)
    {
        Region[] aActualParameterRegions = resultMethodVariables.getActualParameterRegions();
        IParameter[] aFormalParameters = parameterScope.getParameters();

        for (int i = 0; i < aActualParameterRegions.length; i++) {
            IParameter parameter = aFormalParameters[i];
            equateFormalAndActualParameter(context, resultMethodVariables, parameter, aActualParameterRegions[i]);
        }

        if (targetObject != null) {
            ThisReference thisReference = ThisReference.get(parameterScope.getMethod().getDeclaringType());
            if (thisReference != null) {
                resultMethodVariables.setRegion(thisReference, targetObject);
            }
        }
    }

    /**
     * When the graph belongs to another method, such as the called method of an exit, the types
     * come from that method's signature; otherwise they come from the graph's parameter scope. No
     * scope or zero parameters returns Region.EMPTY. Example: parameter types (int, String) give
     * two stack regions in that order.
     */
    private static Region[] createActualParameterRegions(IMethodCfg containingGraph, IModelMethod method,
            AbstractSimulationState simulationState)
    {
        IModelGeneralType[] aParameterGeneralTypes = null;
        IParameter[] aParameters = null;
        boolean bUseParametersFromGraph;
        int parameterLength;

        if (!containingGraph.getMethod().equals(method)) {
            aParameterGeneralTypes = method.getParameterGeneralTypes();
            bUseParametersFromGraph = false;
            parameterLength = aParameterGeneralTypes.length;
        }
        else {
            MethodParameterScope parameterScope = containingGraph.getParameterScope();
            if (parameterScope == null) {
                return Region.EMPTY;
            }

            aParameters = parameterScope.getParameters();
            bUseParametersFromGraph = true;
            parameterLength = aParameters.length;
        }

        if (parameterLength == 0) {
            return Region.EMPTY;
        }

        Region[] aActualParameterRegions = new Region[parameterLength];
        for (int i = 0; i < parameterLength; i++) {
            IModelGeneralType parameterType;
            if (bUseParametersFromGraph) {
                parameterType= aParameters[i].getType();
            }
            else {
                parameterType = aParameterGeneralTypes[i];
            }
            aActualParameterRegions[i] = USimulationState.createRegionOnStack(simulationState, parameterType);
        }

        return aActualParameterRegions;
    }

    /**
     * Creates a scalar of the declaring type that references a newly created structure region.
     * When no simple target type can be derived, a warning is logged and the scalar is returned
     * with no reference stored.
     */
    private static ScalarRegion createTargetObjectRegion(PathSimulationState simulationState,
            IModelGeneralType declaringGeneralType)
    {
        ScalarRegion result = simulationState.createScalarRegion(declaringGeneralType);

        IModelType simpleType = UModelGeneralType.getTargetSimpleType(declaringGeneralType);
        if (simpleType == null) {
            Logger.INSTANCE.warn("simpleType is null");
            return result;
        }
        StructureRegion structureRegion = simulationState.createStructureRegion(declaringGeneralType, simpleType, false);
        Value reference = simulationState.createReference(structureRegion);
        simulationState.setValue(result, reference);
        return result;
    }

    /**
     * Builds scope variables that mirror the scope chain. A non-lambda method parameter scope ends
     * the chain, while lambda parameter scopes and local scopes link to variables built for their
     * enclosing scope. Example: a block inside a method gives LocalVariables for the block
     * enclosing Parameters for the method.
     */
    private static ScopeVariables createScopeVariables(VariableVisibilityScope scope) {
        if (scope instanceof MethodParameterScope) {
            MethodParameterScope methodParameterScope = (MethodParameterScope) scope;

            boolean bLambdaMethod = UFlags.isLambdaMethod(methodParameterScope.getMethod().getFlags());
            if (bLambdaMethod) {
                ScopeVariables enclosing = null;
                VariableVisibilityScope enclosingScope = scope.getEnclosingScope();
                if (enclosingScope != null) {
                    enclosing = createScopeVariables(enclosingScope);
                }
                return new Parameters(methodParameterScope, enclosing);
            }
            else {
                return new Parameters(methodParameterScope);
            }
        }
        else {
            ScopeVariables enclosing = null;
            VariableVisibilityScope enclosingScope = scope.getEnclosingScope();
            if (enclosingScope != null) {
                enclosing = createScopeVariables(enclosingScope);
            }

            return new LocalVariables(scope, enclosing);
        }
    }

    /**
     * Returns the nearest method parameter scope, starting with the given scope and moving
     * outward, or null when the chain has none.
     */
    private static MethodParameterScope getMethodParameterScope(VariableVisibilityScope scope) {
        for (VariableVisibilityScope visibilityScope = scope; visibilityScope != null; visibilityScope =
                visibilityScope.getEnclosingScope())
        {
            if (visibilityScope instanceof MethodParameterScope) {
                return (MethodParameterScope)visibilityScope;
            }
        }

        return null;
    }
}
