/*
 * Reports uses of a resource after it has been freed or closed, by plugging a deallocation
 * strategy and a filtered usage detector into the incorrect-usage rule machinery. The constructor
 * picks an IResourceDeallocationMatcher, which is managed by default, and builds one composite
 * l-value traverser from the configured guides. The suspicious-point matchers fill the rule
 * state's default tracked set with the freed regions, and the unmanaged matcher also stores the
 * deallocator's APIs under the "apis" key. FreedResourceUsageDetector then takes each region the
 * base detector flags and drops the exempt cases before it is reported.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.factory.IDefaultValuesFactory;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueTraverser;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.URegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.leaks.MemoryDeallocationMatcher;
import com.ellelia.flowanalysis.common.core.rules.leaks.ResourceParameters;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.ExpressionValueRegionsCollector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.NonNullRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.MultiAspectModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Holds the configuration fixed at construction; all per-path data lives in the RuleState passed
 * to the matchers and the detector.
 */
public class FreedResourceUseRuleEnforcer extends IncorrectUsageRuleEnforcer
{
  /**
   * Strategy that decides which calls free a resource, which path elements may start a suspicious
   * path, and which default value stands for zero when comparisons with zero are ignored.
   */
  protected interface IResourceDeallocationMatcher
  {
    public IMethodCallMatcher getFreeFunctionMatcher();

    public SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state);

    public boolean canBeSuspiciousPoint(IPathElement element);

    public IDefaultValuesFactory getDefaultValuesFactory();
  }

  /**
   * False when resParams does not implement IManagedResourceParameters, so by default uses through
   * the current object are reported.
   */
  private final boolean _ignoreSelfReference;

  /**
   * Like the previous flag, this is false unless IManagedResourceParameters disables reporting
   * duplicated freeing.
   */
  private final boolean _ignoreDuplicatedFreeing;

  private final IRuleDescriptor _descriptor;

  /**
   * LValue traverser
   */
  private final ILValueTraverser _lValueTraverser;

  /**
   * Deallocations matcher
   */
  private final IResourceDeallocationMatcher _resDeallocationMatcher;

  /**
   * Matches calls to methods from the safe-method resource model; the detector uses it to let a
   * freed resource be passed to such a method when the APIs agree.
   */
  private final IMethodCallMatcher<ResourceMethodDescriptor> _safeMethodMatcher;

  protected FreedResourceUseRuleEnforcer(ParameterizableMap params, IRuleDescriptor descriptor, ResourceParameters resParams,
      IModelersBuilder modelBuilder, LValueTraverser.ILValueTraverserGuide[] extraTraversGuides)
  {
    super(params, IMethodCallMatcher.FALSE_MATCHER);

    // This must be assigned before the guide factory methods below run, because
    // getIgnoreComparingWithZeroValueGuide reads its default-values factory.
    _resDeallocationMatcher = getResourceDeallocationMatcher(resParams, modelBuilder);

    _safeMethodMatcher = new MethodCallMatcher(modelBuilder.getModeler(ModelAspectId.SAFE_METHOD_RESOURCE_MODEL));

    // The composite guide receives the guides in insertion order: the caller's extra guides first,
    // then the no-default-init guide, then the optional ignore guides.
    Collection<LValueTraverser.ILValueTraverserGuide> guides = new ArrayList<LValueTraverser.ILValueTraverserGuide>();
    if (extraTraversGuides != null)
    {
      guides.addAll(Arrays.asList(extraTraversGuides));
    }

    guides.add(NoDefaultInitLValueTraverserGuide.INSTANCE);

    // A null resParams or one that does not implement IParameters adds neither ignore guide, so
    // comparisons with zero and with pointers stay reportable.
    if (resParams instanceof IParameters)
    {
      IParameters parameters = (IParameters) resParams;

      if (!parameters.isReportComparingWithZeroEnabled())
      {
        // An ignore guide is added only when its report option is off; an override returning null
        // also leaves the comparison reportable.
        LValueTraverser.ILValueTraverserGuide lValueTraverseGuide = getIgnoreComparingWithZeroValueGuide();
        if (lValueTraverseGuide != null)
        {
          guides.add(lValueTraverseGuide);
        }
      }

      if (!parameters.isReportComparingWithPointerEnabled())
      {
        LValueTraverser.ILValueTraverserGuide lValueTraverseGuide = getIgnoreComparingWithPointerGuide();
        if (lValueTraverseGuide != null)
        {
          guides.add(lValueTraverseGuide);
        }
      }
    }

    // The instanceof test is false for null, so a missing resParams takes the else branch and both
    // flags stay false.
    if (resParams instanceof IManagedResourceParameters)
    {
      IManagedResourceParameters parameters = (IManagedResourceParameters) resParams;

      _ignoreSelfReference = !parameters.isReportSelfReferenceUsageEnabled();
      _ignoreDuplicatedFreeing = !parameters.isReportDuplicatedFreeingEnabled();
    }
    else
    {
      _ignoreSelfReference = false;
      _ignoreDuplicatedFreeing = false;
    }

    _descriptor = descriptor;

    _lValueTraverser = new LValueTraverser(new CompositeLValueTraverserGuide(guides
        .toArray(new LValueTraverser.ILValueTraverserGuide[guides.size()])));
  }

  public FreedResourceUseRuleEnforcer(ParameterizableMap params, IRuleDescriptor descriptor, ResourceParameters resParams,
      IModelersBuilder modelBuilder)
  {
    this(params, descriptor, resParams, modelBuilder, null);
  }

  protected boolean isSelfReferenceIgnored()
  {
    return _ignoreSelfReference;
  }

  protected boolean isDuplicatedFreeingIgnored()
  {
    return _ignoreDuplicatedFreeing;
  }

  @Override
  public IRuleDescriptor getDescriptor()
  {
    return _descriptor;
  }

  /**
   * Overridable hook that chooses the deallocation strategy; this version ignores resParams and
   * returns the closing-call matcher.
   */
  protected IResourceDeallocationMatcher getResourceDeallocationMatcher(ResourceParameters resParams,
      IModelersBuilder modelBuilder)
  {
    return new ManagedDeallocationMatcher(modelBuilder);
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state)
  {
    return _resDeallocationMatcher.createSuspiciousPointMatcher(state);
  }

  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement element)
  {
    return _resDeallocationMatcher.canBeSuspiciousPoint(element);
  }

  /**
   * The default value depends on the strategy: NullReference for managed resources and a typed
   * zero constant for unmanaged ones.
   */
  protected LValueTraverser.ILValueTraverserGuide getIgnoreComparingWithZeroValueGuide()
  {
    return new IgnoreComparingWithDefaultValue(_resDeallocationMatcher.getDefaultValuesFactory());
  }

  protected LValueTraverser.ILValueTraverserGuide getIgnoreComparingWithPointerGuide()
  {
    return new IgnoreComparingWithLValueTraverserGuide()
    {
      /**
       * Returns true if both l-values are references, or both are arrays, pointers or by-ref values
       */
      @Override
      protected boolean shouldVisitOnlyRhsParentLValuesOfEquality(ILValue lValue, ISimpleExpression checkedValue)
      {
        // Only l-value operands can qualify. For example, two reference-typed variables give true,
        // and a pointer compared with an array also gives true. A pointer compared with an int
        // variable gives false, and so does a constant operand.
        if (checkedValue instanceof ILValue)
        {
          return lValue.getType().isReference() && ((ILValue) checkedValue).getType().isReference() ||
              UModelGeneralType.isArrayOrPointerOrByRef(lValue.getType()) &&
                  UModelGeneralType.isArrayOrPointerOrByRef(((ILValue) checkedValue).getType());
        }
        else
        {
          return false;
        }
      }
    };
  }

  /**
   * Returns all l-values traverser
   */
  @Override
  protected ILValueTraverser getLValueTraverser()
  {
    return _lValueTraverser;
  }

  /**
   * Creates a new ViolationDetector
   */
  @Override
  protected ViolationDetector createViolationDetector(RuleState state)
  {
    return new FreedResourceUsageDetector(state, this);
  }

  /**
   * Array types are mapped to a pointer to their component type before the zero is made, so an int
   * array is compared against a zero int pointer.
   */
  private static final IDefaultValuesFactory _UNMANAGED_DEFAULT_VALUES_FACTORY = new IDefaultValuesFactory()
  {
    @Override
    public Value getDefaultValue(IModelGeneralType type)
    {
      if (type.isArray())
      {
        type = type.getComponentType().getPointerType();
      }

      return UConstant.getZero(type);
    }
  };

  /**
   * Managed resources use the null reference for every type.
   */
  private static final IDefaultValuesFactory _MANAGED_DEFAULT_VALUES_FACTORY = new IDefaultValuesFactory()
  {
    @Override
    public Value getDefaultValue(IModelGeneralType type)
    {
      return NullReference.INSTANCE;
    }
  };

  /**
   * Key in the default tracked set for the APIs of the deallocating call; the unmanaged
   * suspicious-point matcher writes it and the detector reads it.
   */
  private static final String _APIS = "apis";

  /**
   * Deallocation matcher checking if object was freed
   */
  protected class UnmanagedDeallocationMatcher implements IResourceDeallocationMatcher
  {
    private final MemoryDeallocationMatcher _deallocationMatcher;
    private final boolean _processCppMemoryLeaks;

    public UnmanagedDeallocationMatcher(ResourceParameters resParams, IModelersBuilder modelBuilder)
    {
      // With a null resParams, deallocation elements are never suspicious points and only
      // method-entering elements qualify.
      _processCppMemoryLeaks = resParams != null ? resParams.shouldProcessMemoryResource() : false;
      _deallocationMatcher = new MemoryDeallocationMatcher(modelBuilder,
          NonNullRegionMatcher.INSTANCE_WITH_PRIMITIVE_TYPES_INCLUDED, _processCppMemoryLeaks);
    }

    @Override
    public IMethodCallMatcher getFreeFunctionMatcher()
    {
      return _deallocationMatcher.getFreeFunctionMatcher();
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state)
    {
      return new UnmanagedDeallocationSPMatcher(state, _deallocationMatcher);
    }

    @Override
    public boolean canBeSuspiciousPoint(IPathElement element)
    {
      // Method entering always qualifies; deallocation elements qualify only when memory resources
      // are processed.
      return (element instanceof MethodEntering) || (_processCppMemoryLeaks && (element instanceof IDeallocation));
    }

    @Override
    public IDefaultValuesFactory getDefaultValuesFactory()
    {
      return _UNMANAGED_DEFAULT_VALUES_FACTORY;
    }
  }

  /**
   * Deallocation matcher checking if the resource was closed
   */
  protected class ManagedDeallocationMatcher implements IResourceDeallocationMatcher
  {
    private final IMethodCallMatcher<IMethodDescriptor> _closingMatcher;

    public ManagedDeallocationMatcher(IModelersBuilder modelBuilder)
    {
      // Closing calls come from the close-resource model, and the same matcher serves as the
      // free-function matcher for managed resources.
      _closingMatcher = new MethodCallMatcher(modelBuilder.getModeler(ModelAspectId.CLOSE_RESOURCE_MODEL));
    }

    @Override
    public IMethodCallMatcher getFreeFunctionMatcher()
    {
      return _closingMatcher;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state)
    {
      return new ManagedDeallocationSPMatcher(state);
    }

    @Override
    public boolean canBeSuspiciousPoint(IPathElement element)
    {
      // Managed resources count as closed only after a closing call returns, so only method exits
      // qualify.
      return (element instanceof MethodExit);
    }

    @Override
    public IDefaultValuesFactory getDefaultValuesFactory()
    {
      return _MANAGED_DEFAULT_VALUES_FACTORY;
    }
  }

  /**
   * Suspicious point matched for Unmanaged deallocations
   */
  private class UnmanagedDeallocationSPMatcher extends SuspiciousMethodMatcher
  {
    /**
     * This is set in preInitialization and read later by the qualifier built in
     * getViolationCauseDetector. It stays null when the deallocation descriptor is missing, or
     * when the descriptor is not a ResourceMethodDescriptor.
     */
    private ResourceMethodDescriptor _methodDescriptor = null;
    private final MemoryDeallocationMatcher _deallocationMatcher;

    /**
     * Constructor
     */
    protected UnmanagedDeallocationSPMatcher(RuleState ruleState, MemoryDeallocationMatcher deallocationMatcher)
    {
      super(ruleState);
      _deallocationMatcher = deallocationMatcher;
    }

    @Override
    public final void preInitialization(IPathElement element)
    {
      // The collector records the regions of the values this element deallocates.
      // visitDeallocatedValues returns the model descriptor of the deallocation, or null when none
      // was matched.
      ExpressionValueRegionsCollector visitor = new ExpressionValueRegionsCollector();
      MultiAspectModelDescriptor descriptor = _deallocationMatcher.visitDeallocatedValues(visitor, element, getState());

      Collection<Region> visitedRegions = visitor.getVisitedRegions();
      // APIs are recorded only when something was actually deallocated; the regions themselves are
      // added in every case, and an empty collection adds nothing.
      if ((descriptor != null) && !visitedRegions.isEmpty())
      {
        IMethodDescriptor methodDescriptor = descriptor.getMethodDescriptor(ModelAspectId.CLOSE_RESOURCE_MODEL);
        if (methodDescriptor instanceof ResourceMethodDescriptor)
        {
          _methodDescriptor = (ResourceMethodDescriptor) methodDescriptor;
          Collection<String> apis = _methodDescriptor.getApis();
          getState().getDefaultTrackedSet().addValue(_APIS, apis);
        }
      }
      getState().getDefaultTrackedSet().addAll(visitedRegions);

      // The tracked set is filled before the base initialization runs.
      super.preInitialization(element);
    }

    @Override
    protected RuleListener getViolationCauseDetector(MethodEntering methodEntering)
    {
      RuleState state = getState();
      // Without freed regions there is nothing to track, so no violation-cause listener is
      // created.
      if (state.getDefaultTrackedSet().isEmpty())
      {
        return null;
      }

      // This qualifier accepts every method exit; its only effect is to narrow the region of the
      // call's result using the deallocator's return-value constraint, when the deallocator has
      // one.
      return new SuspiciousMethodQualifier(state, methodEntering)
      {
        @Override
        public boolean isSuspiciousPoint(MethodExit suspiciousPointCandidate)
        {
          IMethodCall methodCall = suspiciousPointCandidate.getMethodCall();
          ILValue definedVariable = methodCall.getDefinedVariable();
          if (definedVariable == null)
          {
            // Nothing to constrain if the call result is not assigned to a variable
            return true;
          }
          else if (_methodDescriptor != null)
          {
            ILValueConstraint returnValueConstraint = _methodDescriptor.getReturnValueConstraint();
            if (returnValueConstraint != null)
            {
              ISimulationContext context = getSimulationContext();
              Region returnedRegion = USimulationState.getRegionNoListening(context, definedVariable);
              ULValueConstraint.applyRegionConstraint(getState(), returnedRegion, returnValueConstraint);
            }
          }

          return true;
        }
      };
    }

  }

  /**
   * Suspicious point matcher for Managed deallocations
   */
  private final class ManagedDeallocationSPMatcher extends ForwardSuspiciousPointMatcher
  {
    /**
     * Constructor
     */
    protected ManagedDeallocationSPMatcher(RuleState ruleState)
    {
      super(ruleState);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void postSimulation(IPathElement element)
    {
      // After a closing call's exit has been simulated, the regions of its arguments and its
      // target object affected by that call are marked as freed. Before simulation they would not
      // be found in the updated state.
      if (element instanceof MethodExit)
      {
        MethodExit methodExit = (MethodExit) element;

        RuleState state = getState();
        Collection<Region> affectedRegions = AffectedValuesTraverser.PARAMETERS_THIS_TRAVERSER.getAffectedRegions(
            _resDeallocationMatcher.getFreeFunctionMatcher(), methodExit, state.getSimulationContext());

        state.getDefaultTrackedSet().addAll(affectedRegions);
      }

      super.postSimulation(element);
    }
  }

  /**
   * Checks on pointer usage whether object was freed
   */
  private class FreedResourceUsageDetector extends IncorrectUsageDetector
  {
    /**
     * This is updated in preSimulation, so each getIncorrectlyUsedRegion call knows which path
     * element is being simulated.
     */
    private IPathElement _pathElement = null;
    /**
     * True when the path ends at a deallocation, meaning the suspicious point is itself a delete
     * operation.
     */
    private boolean _bSuspiciousPointOnDeleteOpertion = false;

    /**
     * Constructor
     */
    protected FreedResourceUsageDetector(RuleState ruleState, FreedResourceUseRuleEnforcer enforcer)
    {
      super(ruleState, enforcer);
      IPathElement element = ruleState.getPath().getLastPathElement();
      if (element instanceof IDeallocation)
      {
        _bSuspiciousPointOnDeleteOpertion = true;
      }
    }

    @Override
    public boolean preSimulation(IPathElement element)
    {
      _pathElement = element;
      return super.preSimulation(element);
    }

    /**
     * @see com.ellelia.flowanalysis.common.core.rules.forward.IncorrectUsageRuleEnforcer.IncorrectUsageDetector#getIncorrectlyUsedRegion(com.ellelia.flowanalysis.common.cfg.expression.ILValue)
     */
    @SuppressWarnings("synthetic-access")
    @Override
    protected Region getIncorrectlyUsedRegion(ILValue lvalue)
    {
      // The method is a chain of filters: each exemption returns null to suppress the report, and
      // a region surviving them all is reported. A direct reference to this is dropped before any
      // region lookup.
      if (isSelfReferenceIgnored() && (lvalue instanceof ThisReference))
      {
        return null;
      }

      Region result = super.getIncorrectlyUsedRegion(lvalue);
      if (result == null)
      {
        return null;
      }

      // Even when the l-value is not this, a region whose reference target equals the current
      // object's target is suppressed. The check is skipped when the top call frame has no target
      // object region.
      if (isSelfReferenceIgnored())
      {
        PathSimulationState simulationState = getState().getSimulationState();
        Region thisRegion = simulationState.getEnvironment().peekCallStackVariables().getTargetObjectRegion();
        if (thisRegion != null)
        {
          Region resultTargetRegion = USimulationStateReading.getReferenceTarget(simulationState, result);
          Region thisTargetRegion = USimulationStateReading.getReferenceTarget(simulationState, thisRegion);
          if (thisTargetRegion.equals(resultTargetRegion))
          {
            return null;
          }
        }
      }

      // When duplicated freeing is ignored, a freed region passed again as an argument or target
      // to a freeing call on method entry is not reported.
      if (isDuplicatedFreeingIgnored() && (_pathElement instanceof MethodEntering))
      {
        MethodEntering methodEntering = (MethodEntering) _pathElement;
        Collection<Region> affectedRegions = AffectedValuesTraverser.PARAMETERS_THIS_TRAVERSER.getAffectedRegions(
            _resDeallocationMatcher.getFreeFunctionMatcher(), methodEntering, getSimulationContext());
        if (affectedRegions.contains(result))
        {
          return null;
        }
      }

      if (_pathElement instanceof MethodCallPathElement)
      {
        // Elements whose CFG flags carry the bit tested here are never reported.
        if (UCfeFlags.isAnyOf(_pathElement.getCfgElement(), 268435456L))
        {
          return null;
        }

        // Passing freed pointer to safe method is allowed.
        MethodCallPathElement methodCall = (MethodCallPathElement) _pathElement;
        // The exemption needs both a match against the safe-method model and an API overlap with
        // the deallocator's recorded APIs. Only the unmanaged matcher stores those APIs under the
        // "apis" key.
        ResourceMethodDescriptor safeMethodDescriptor = _safeMethodMatcher.getAssociatedObject(methodCall
            .getTargetMethod());

        Collection<String> deallocatedResourceApis = (Collection) getState().getDefaultTrackedSet().getValue(_APIS);
        if (_safeMethodMatcher.match(methodCall.getMethodCall(), methodCall.getTargetMethod())
            && safeMethodDescriptor.sameApi(deallocatedResourceApis))
        {
          return null;
        }
      }

      // A deallocation touching a region already tracked as freed is suppressed, unless the path's
      // suspicious point was itself a deallocation. In that case a second delete of the tracked
      // region is reported.
      if ((_pathElement instanceof IDeallocation) && getState().getDefaultTrackedSet().contains(result)
          && !_bSuspiciousPointOnDeleteOpertion)
      {
        return null;
      }

      if (_pathElement instanceof ISingleDefinition)
      {
        ISingleDefinition singleDefinition = (ISingleDefinition) _pathElement;
        ILValue definedVariable = singleDefinition.getDefinedVariable();

        // A single definition with no defined variable reports the region without checking the
        // defining expression.
        if (definedVariable == null)
        {
          return result;
        }

        IExpression expression = singleDefinition.getDefiningExpression();
        if (isSafeDefinition(definedVariable, expression, result))
        {
          return null;
        }
      }

      return result;
    }

    /*
     * assignment of a copy of freed object as a value
     * other simple operations
     */
    private boolean isSafeDefinition(ILValue definedVariable, IExpression expression, Region freedRegion)
    {
      // Three forms count as safe. The first is copying a simple l-value into a temporary. The
      // second is an increment or decrement, whatever the operand. The third is a comparison or
      // arithmetic operation whose two operands are both primitive and are not fields of the freed
      // object.
      if ((definedVariable instanceof TemporaryVariable) && expression instanceof ISimpleLValue)
      {
        return true;
      }
      if (expression instanceof UnaryOperatorExpression)
      {
        UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression) expression;
        return unaryExpression.getOperator().equals(UnaryOperator.INCREMENT)
            || unaryExpression.getOperator().equals(UnaryOperator.DECREMENT);
      }
      if (expression instanceof BinaryOperatorExpression)
      {
        BinaryOperatorExpression binExpression = (BinaryOperatorExpression) expression;
        // Binary expressions are read as exactly two operands, at indices 0 and 1.
        ISimpleExpression first = binExpression.getValues()[0];
        ISimpleExpression second = binExpression.getValues()[1];
        // For example, i < n with two int variables is safe, but s.len + 1 is not when the object
        // behind s was freed, because the field's parent region matches.
        return isSafeBinaryOperator(binExpression.getBinaryOperator()) && isSafeExpression(first, freedRegion)
            && isSafeExpression(second, freedRegion);
      }
      return false;
    }

    private boolean isSafeBinaryOperator(BinaryOperator binaryOperator)
    {
      return UOperator.isComparasionOperator(binaryOperator) || UOperator.isArithmeticOperator(binaryOperator);
    }

    /*
     * Field access of freed object is not safe!
     * If sub part of expression is not primitive it is not safe!
     */
    private boolean isSafeExpression(ISimpleExpression expression, Region freedRegion)
    {
      // A field of the freed object is unsafe even if its own type is primitive; otherwise the
      // operand's primitiveness decides.
      if (expression instanceof FieldAccess && isParentFreed((FieldAccess) expression, freedRegion))
      {
        return false;
      }
      return isPrimitive(expression);
    }

    /**
     * Is parent of field freed
     */
    @SuppressWarnings("synthetic-access")
    private boolean isParentFreed(FieldAccess fieldAccess, Region freedRegion)
    {
      // The field chain is walked upward: for a.b.c it checks a.b and then a, stopping at the
      // first parent that is not a field access. The region comparison also accepts a reference
      // whose target is the freed region.
      ILValue parent = fieldAccess.getParent();
      Region paretnRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), parent);
      if (URegion.isRegionOrReferenceTargetEqual(paretnRegion, freedRegion, getPath().getSimulationState()))
      {
        return true;
      }
      else if (parent instanceof FieldAccess)
      {
        return isParentFreed((FieldAccess) parent, freedRegion);
      }
      return false;
    }

    private boolean isPrimitive(ISimpleExpression expression)
    {
      // A pointer dereference is never treated as primitive, whatever its type, and an expression
      // without a type is not primitive either.
      if (expression instanceof PointerDeref)
      {
        return false;
      }
      if (expression instanceof ITyped)
      {
        return ((ITyped) expression).getType().isPrimitive();
      }
      return false;
    }
  }

  /**
   * Optional extension of ResourceParameters, detected by instanceof in the constructor; it
   * controls the self-reference and duplicated-freeing exemptions.
   */
  public interface IManagedResourceParameters
  {
    boolean isReportSelfReferenceUsageEnabled();

    boolean isReportDuplicatedFreeingEnabled();
  }

  /**
   * Optional extension of ResourceParameters, detected by instanceof in the constructor; each
   * option that is off adds a traverser guide that ignores that kind of comparison.
   */
  public interface IParameters
  {
    boolean isReportComparingWithZeroEnabled();

    boolean isReportComparingWithPointerEnabled();
  }
}
