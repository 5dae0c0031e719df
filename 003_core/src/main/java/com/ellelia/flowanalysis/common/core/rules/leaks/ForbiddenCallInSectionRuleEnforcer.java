/*
 * Rule enforcer built on resource leak tracking that reports calls to methods in the double-lock
 * model made while a tracked lock region is held. Acquire-lock elements become suspicious points
 * and their locked lvalue is tracked. Release-lock elements close the referenced region, and
 * losing a resource empties the tracked set. Along the way it reports DoubleLockData to the
 * listener: which global mutexes were initialized recursively or non-recursively, and which
 * globals are affected at each violating path element. Subclasses choose, through
 * forbiddenCallOnAnyVariable, whether any matching call counts or only calls on tracked regions.
 */
package com.ellelia.flowanalysis.common.core.rules.leaks;

import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.NonNullRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.trs.CommonThreadDataUtil;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.core.rules.util.UTracked;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.MultiAspectModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ForbiddenCallInSectionRuleEnforcer extends ResourceLeaksRuleEnforcer
{
  /**
   * All four matchers are built from modelers of one shared builder, created in the public
   * constructor.
   */
  private final IMethodCallMatcher<IMethodDescriptor> _forbiddenMethodsMatcher;
  private final IMethodCallMatcher<IMethodDescriptor> _noDoubleLockMethodMatcher;
  private final IMethodCallMatcher<IMethodDescriptor> _initMutexMethodMatcher;
  private final IMethodCallMatcher<IMethodDescriptor> _initMutexTypeMethodMatcher;
  /**
   * Substring looked for in the text of a constant mutex-type argument to mark the mutex as
   * initialized recursively.
   */
  private static final String _MTX_RECURSIVE = "mtx_recursive";


  /**
   * @param forbiddenMethodsParameters resource parameters, also used to build the models of the double lock aspect
   */
  protected ForbiddenCallInSectionRuleEnforcer(ResourceParameters forbiddenMethodsParameters, ParameterizableMap parameters) {
    // The builder is made here from the DOUBLE_LOCK XML models and passed to the private
    // constructor, so the superclass and the matchers use the same builder.
    this(forbiddenMethodsParameters, forbiddenMethodsParameters.getModelersBuilder(
        UModels.getXmlModels(ModelAspectId.DOUBLE_LOCK)), parameters);
  }

  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement point) {
    // Acquiring a lock is a suspicious point in addition to whatever the base enforcer accepts.
    return point.getCfgElement() instanceof IAcquireLockElement || super.canBeSuspiciousPointImpl(point);
  }

  private ForbiddenCallInSectionRuleEnforcer(ResourceParameters forbiddenMethodsParameters, IModelersBuilder modelsBuilder, ParameterizableMap parameters) {
    super(modelsBuilder, forbiddenMethodsParameters, parameters);
    _forbiddenMethodsMatcher = new MethodCallMatcher<>(modelsBuilder.getModeler(ModelAspectId.DOUBLE_LOCK));
    _noDoubleLockMethodMatcher = new MethodCallMatcher<>(modelsBuilder.getModeler(ModelAspectId.NO_DLOCK_METHOD_MODEL));
    _initMutexMethodMatcher = new MethodCallMatcher<>(modelsBuilder.getModeler(ModelAspectId.ATTRIBUTE_INIT_MUTEX));
    _initMutexTypeMethodMatcher = new MethodCallMatcher<>(modelsBuilder.getModeler(ModelAspectId.ATTRIBUTE_INIT_MUTEX_TYPE));
  }

  @Override
  protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
    return new ForbiddenCallDetector(state);
  }

  @Override
  protected OpenResourceMethodMatcher createOpenResourceMatcher(SimulationBasedRuleEnforcer.RuleState state, IMethodCallMatcher<MultiAspectModelDescriptor> matcher) {
    return new OpenResourceMethodMatcher(state, matcher) {
      @Override
      public void postSimulation(IPathElement pathElement) {
        // Mutex-init handling and lock tracking run before the base postSimulation, on the state
        // after the element was simulated.
        if(pathElement instanceof MethodExit) {
          handleInitMutexMethod((MethodExit)pathElement);
        } else if(pathElement instanceof IAcquireLockElement) {
          // The locked expression is cast to ILValue and its referenced region is tracked with the
          // non-null region matcher, which is how a held lock enters the default tracked set.
          UTracked.trackReference(getState(), (ILValue)((IAcquireLockElement)pathElement).getLocked(), NonNullRegionMatcher.INSTANCE);
        }
        super.postSimulation(pathElement);
      }

      private void handleInitMutexMethod(MethodExit pathElement) {
        IMethodCall methodCall = pathElement.getMethodCall();
        IModelMethod modelMethod = pathElement.getTargetMethod();
        // Only calls matching the init-mutex model are handled; every other method exit returns
        // here.
        if(!_initMutexMethodMatcher.match(methodCall, modelMethod)) {
          return;
        }
        
        ISimpleExpression initMutex = getAffectedElement(methodCall, modelMethod, _initMutexMethodMatcher);
        SimulationState simulationState = getState().getSimulationState();
        // Each lookup can fail (no region for the argument, no reference target), and any failure
        // ends the handling without reporting data.
        Region initMutexxRegion = USimulationStateReading.getRegion(simulationState, initMutex);
        if(initMutexxRegion == null) {
          return;
        }
        // The mutex argument is followed to the region it refers to, and that region is compared
        // with the regions of globals.
        Region initMutexReferenceRegion = USimulationStateReading.getReferenceTarget(simulationState, initMutexxRegion);
        if(initMutexReferenceRegion == null) {
          return;
        }
        List<GlobalVariable> affectedValues = getGlobalsForRegion(initMutexReferenceRegion, getState());
        if(affectedValues.size() > 0) {
          ISimpleExpression initMutexType = getAffectedElement(methodCall, modelMethod, _initMutexTypeMethodMatcher);
          // For example, a mutex-type argument that is a constant whose text contains the
          // recursive marker makes every matched global recursive; a non-constant argument counts
          // as non-recursive.
          boolean isRecursive = initMutexType instanceof Constant && ((Constant)initMutexType).getExpression().contains(_MTX_RECURSIVE);
          DoubleLockData data = new DoubleLockData();
          for(GlobalVariable globVar : affectedValues) {
            if(isRecursive) {
              data.getMutexGlobalsInitializedRecursively().add(globVar.getUniqueKey());
            } else {
              data.getMutexGlobalsInitializedNonRecursively().add(globVar.getUniqueKey());
            }
          }
          // One DoubleLockData per init call is sent to the listener under this rule's id;
          // combining such records is left to DoubleLockData.merge.
          ForbiddenCallInSectionRuleEnforcer.this.getListener().ruleEnforcerDataFound(
              ForbiddenCallInSectionRuleEnforcer.this.getDescriptor().getRuleDescription().getRuleId(), data);
        }
      }

      // Uses only the first affected element, so the descriptor must yield at least one; a pointer
      // dereference is stripped so the pointer expression itself is returned.
      private ISimpleExpression getAffectedElement(IMethodCall methodCall, IModelMethod modelMethod, IMethodCallMatcher<IMethodDescriptor> descriptor) {
        ISimpleExpression affectedElement = UAffectedElement
            .getAffectedElements(descriptor.getAssociatedObject(methodCall, modelMethod, getState().getSimulationState()),
                methodCall,
                getState())
            .get(0);
        if (affectedElement instanceof PointerDeref) {
          affectedElement = ((PointerDeref) affectedElement).getPointer();
        }
        return affectedElement;
      }

      // Left empty so that opening a resource has no side effect here beyond the base tracking.
      @Override
      protected void onResourceOpened(IMethodCall methodCall, MultiAspectModelDescriptor descriptor, SimulationBasedRuleEnforcer.RuleState state) {
      }

      @Override
      protected List<Integer> filterRegions(Region[] aRegions) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < aRegions.length; i++) {
          if (!CommonThreadDataUtil.isRecursive(aRegions[i])) {
            result.add(i);
          }
        }
        return result;
      }
    };
  }

  /**
   * Looks only at the globals accessed by the method on top of the call stack and keeps those
   * whose current region equals the given one; the list is empty when none match.
   */
  private List<GlobalVariable> getGlobalsForRegion(Region region, SimulationBasedRuleEnforcer.RuleState state) {
    List<GlobalVariable> globalsToReturn = new ArrayList<GlobalVariable>();
    IMethodVariables methodVariables = state.getSimulationState().getEnvironment().peekCallStackVariables();
    GlobalVariable[] globals = state.getEnforcer().getPathBuildingEnvironment().getGlobalsMap().getAccessedGlobals(methodVariables.getMethod());
    for(GlobalVariable globVar : globals) {
      Region globalRegion = USimulationStateReading.getRegion(state.getSimulationState(), globVar);
      if(globalRegion != null && region.equals(globalRegion)) {
        globalsToReturn.add(globVar);
      }
    }
    return globalsToReturn;
  }

  /**
   * True makes any call matching the forbidden model a candidate; false requires the call to touch
   * a tracked region.
   */
  protected abstract boolean forbiddenCallOnAnyVariable();

  @Override
  protected IPresentationProvider createPresentationProvider(IViolation violation) {
    return new ResourceLeaksRuleEnforcer.ResourceLeaksPresentationProvider(violation);
  }

  private final class ForbiddenCallDetector extends ResourceLeaksRuleEnforcer.ResourceLeaksDetector

  {
    protected ForbiddenCallDetector(SimulationBasedRuleEnforcer.RuleState state)
    {
      super(state);
    }

    @Override
    public void preInitialization(IPathElement pathElement) {
      // Only method entries are checked; other path elements are ignored.
      if(!(pathElement instanceof MethodEntering)) {
        return;
      }
      
      MethodEntering methodEntering = (MethodEntering) pathElement;
      IMethodCall methodCall = methodEntering.getMethodCall();
      boolean forbiddenCall;
      String sDump = null;
      
      if(forbiddenCallOnAnyVariable()) {
        forbiddenCall = _forbiddenMethodsMatcher.match(methodCall, methodEntering.getTargetMethod(), getState().getSimulationState());
        // In any-variable mode the message shows just the called method's name.
        sDump = methodCall.getTargetMethod().getName();
      } else {
        // Otherwise the regions affected through parameters and this are collected, and the call
        // is forbidden only if some of them are in the default tracked set.
        Collection<Region> affected = UResourceLeaks.PARAMETERS_THIS_RESOURCES_TRAVERSER.getAffectedRegions(_forbiddenMethodsMatcher, methodEntering, getSimulationContext());
        forbiddenCall = UTracked.isSomeOfTheRegionsTracked(getState().getDefaultTrackedSet(), affected);

        if (forbiddenCall) {
          List<ISimpleExpression> expressions = UAffectedElement.getAffectedElements(
              _forbiddenMethodsMatcher.getAssociatedObject(methodCall, methodEntering.getTargetMethod(), getState().getSimulationState()),
              methodCall,
              getState());
          // If no affected expression is found, sDump stays null and no violation is raised even
          // though the call matched.
          if(expressions.size() > 0) {
            sDump = UExpressionDumper.getPresentationForExpression(getPath(), expressions.get(0));
            // Unique keys of globals sharing a region with the affected regions are gathered; data
            // keyed by this path element is sent only when at least one global was found.
            final Set<String> globals = new HashSet<>();
            for(Region region : affected) {
              List<GlobalVariable> globVars = getGlobalsForRegion(region, getState());
              for(GlobalVariable globVar : globVars) {
                globals.add(globVar.getUniqueKey());
              }
            }
            if(globals.size() > 0) {
              DoubleLockData data = new DoubleLockData();
              data.getViolationPointToGlobals().put(pathElement, globals);
              ForbiddenCallInSectionRuleEnforcer.this.getListener().ruleEnforcerDataFound(
                  ForbiddenCallInSectionRuleEnforcer.this.getDescriptor().getRuleDescription().getRuleId(), data);
            }
          }
        }
      }

      // A violation also requires that the method does not match the no-double-lock model;
      // violateAndContinue lets the simulation go on after reporting.
      if(forbiddenCall && sDump != null && !_noDoubleLockMethodMatcher.match(methodCall, methodEntering.getTargetMethod(), getState().getSimulationState())) {
        violateAndContinue(new ForbiddenCallViolationTransition(getState(), ForbiddenCallInSectionRuleEnforcer.this, sDump));
      }
    }

    @Override
    public Boolean shouldProcessMethodBody() {
      // Always entering callee bodies lets forbidden calls nested inside them be seen while the
      // lock is held.
      return Boolean.TRUE;
    }


    @Override
    protected Collection<Region> getClosableVariables(IPathElement currentPathElement) {
      // Releasing a lock closes exactly the region referenced by the locked expression; other
      // elements fall back to the base closable variables.
      if(currentPathElement instanceof IReleaseLockElement) {
        return Collections
            .singleton(USimulationState.getReferenceRegion((ITyped)((IReleaseLockElement)currentPathElement).getLocked(), getSimulationContext()));
      }
      return super.getClosableVariables(currentPathElement);
    }

    @Override
    protected void onResourceLost(Region lastClosedRegion) {
      // The whole default tracked set is cleared, not only the lost region, so later calls are not
      // flagged until a lock is tracked again.
      getState().getDefaultTrackedSet().clear();
    }
  }

  @Override
  protected boolean shouldReportOnThreadTerminator() {
    return false;
  }

  /**
   * The base error message is formatted with the dumped call or expression as its single argument.
   */
  private static final class ForbiddenCallViolationTransition extends RuleListener.ViolationTransition {
    private static final long serialVersionUID = 5778724690967679178L;
    private final String _sDump;

    ForbiddenCallViolationTransition(SimulationBasedRuleEnforcer.RuleState ruleState, IRuleEnforcer enforcer, String sDump) {
      super(ruleState, enforcer);
      _sDump = sDump;
    }

    @Override
    protected String getErrorMessage() {
      return UFormat.format(super.getErrorMessage(), new Object[] { _sDump });
    }
  }

  /**
   * Accumulates global unique keys and violation-point data across reports; the getters return the
   * live sets and map, and callers fill them directly.
   */
  public static class DoubleLockData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Set<String> _mutexGlobalsInitializedRecursively = new HashSet<String>();
    private final Set<String> _mutexGlobalsInitializedNonRecursively = new HashSet<String>();
    private final Map<IPathElement, Set<String>> _violationPointToGlobals = new HashMap<>();

    /**
     * Union of both sets; for each violation point the key sets are united into a set owned by
     * this object, so the other object's sets are copied, not shared.
     */
    public void merge(DoubleLockData other) {
      _mutexGlobalsInitializedRecursively.addAll(other._mutexGlobalsInitializedRecursively);
      _mutexGlobalsInitializedNonRecursively.addAll(other._mutexGlobalsInitializedNonRecursively);
      for(Map.Entry<IPathElement, Set<String>> entry : other._violationPointToGlobals.entrySet()) {
        Set<String> value = _violationPointToGlobals.getOrDefault(entry.getKey(), new HashSet<String>());
        value.addAll(entry.getValue());
        _violationPointToGlobals.put(entry.getKey(), value);
      }
    }

    public Set<String> getMutexGlobalsInitializedRecursively() {
      return _mutexGlobalsInitializedRecursively;
    }

    public Set<String> getMutexGlobalsInitializedNonRecursively() {
      return _mutexGlobalsInitializedNonRecursively;
    }

    public Map<IPathElement, Set<String>> getViolationPointToGlobals() {
      return _violationPointToGlobals;
    }
  }

  /**
   * Always true for this enforcer.
   */
  @Override
  public boolean usesSlices() {
    return true;
  }
}
