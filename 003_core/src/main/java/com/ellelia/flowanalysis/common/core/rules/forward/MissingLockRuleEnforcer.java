/*
 * Checks, along every simulated path of a method, that global variables and fields of the current
 * object are used only while a lock is held. Calls that match the mutex open and close models add
 * to or subtract from a per-path count of held locking objects. Each path element of the analysed
 * method, not of methods it calls, is scanned for such variables. Each use is recorded together
 * with the locks held at that moment. The records gather in one shared list, which is handed to
 * the rule listener after path building and emptied once each suspicious point is finished.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueTable;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.checker.rule.MultithreadingRuleParameters;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.RegionsUtil;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the rule that validates if global variables are not used outside
 * the critical sections. This analysis doesn't check local/parameter variables
 * passed by reference to other methods.
 */
public class MissingLockRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
  /**
   * Usage records for all paths of the current suspicious point; entries are looked up by equality
   * on a new MissingLockVariableData, so each variable on a path has at most one record.
   */
  private List<MissingLockVariableData> _usedVariablesData = new ArrayList<MissingLockVariableData>();
  
  /**
   * Both matchers come from the mutex XML models; a call whose target method matches one of them
   * opens or closes a critical section.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _openLockMatcher;
  private final AbstractMethodMatcher<ModelMethodDescriptor> _closeLockMatcher;
  
  
  /**
   * The open and close matchers are built once here from the mutex model aspect and are reused for
   * every path.
   */
  public MissingLockRuleEnforcer(
      MultithreadingRuleParameters multiThreadingParams,
      ParameterizableMap parameters, IRuleDescriptor descriptor) {
    super(parameters, descriptor);
    IModelersBuilder<ModelMethodDescriptor> builder = multiThreadingParams.getModelersBuilder(
        UModels.getXmlModels(ModelAspectId.MUTEX_MODEL));
    _openLockMatcher = builder.getModeler(ModelAspectId.OPEN_RESOURCE_MODEL);
    _closeLockMatcher = builder.getModeler(ModelAspectId.CLOSE_RESOURCE_MODEL);
  }
  
  /**
   * The base class builds the paths first, so the listener gets the usage data only after all
   * paths have added their records.
   */
  @Override
  public void postBuildPaths() {
    super.postBuildPaths();
    getListener().ruleEnforcerDataFound(
        getDescriptor().getRuleDescription().getRuleId(), 
        _usedVariablesData);
  }

  /**
   * Records are cleared after the base handling, so the next suspicious point starts from an empty
   * list.
   */
  @Override
  public void notifySuspiciousPointAnalysisFinished(
      IControlFlowElement suspiciousPoint) {
    super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
    _usedVariablesData.clear();
  }

  /**
   * Every violation uses the same fixed two-label presentation, built from its path.
   */
  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    return new MissingLockPresentationProvider(violation.getPath());
  }

  /**
   * Each rule state gets its own detector, which reads and updates that state's lock counts.
   */
  @Override
  protected ViolationDetector createViolationDetector(
      SimulationBasedRuleEnforcer.RuleState state) {
    return new GlobalVarsUsageViolationDetector(state);
  }

  /**
   * Uses the lock-counting state subclass so critical sections are cloned along with the path when
   * it branches.
   */
  @Override
  protected RuleState createRuleState(FlowPath startingPath,
      ITrackedSetFactory trackedSetFactory) {
    return new GlobalVarsUsageRuleState(startingPath, trackedSetFactory);
  }

  /**
   * Walks a path element by element and turns lock calls and variable uses into lock-count changes
   * and usage records.
   */
  private class GlobalVarsUsageViolationDetector
      extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
    /**
     * Set by the most recent method-call element; it is reset only when consumed at the analysed
     * method's own level.
     */
    private boolean _criticalSectionStateModified;

    protected GlobalVarsUsageViolationDetector(
        com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState ruleState) {
      super(ruleState);
    }

    /**
     * Always ends by delegating to the base detector, so normal simulation continues after the
     * usage bookkeeping.
     */
    @Override
    public boolean preSimulation(IPathElement element) {
      if (element instanceof MethodCallPathElement) {
        // Both the entering and the exit element of a lock or unlock call set the flag, even
        // though only one of them changes the lock counts.
        _criticalSectionStateModified = handleLockingStatement(element);
      }
      
      // A MethodEntering is judged one frame shallower, so entering a call made directly by the
      // analysed method still counts as its own level; for example, a size of 1 at an entering
      // element becomes 0.
      int size = getPath().getForwardContext().getCallStack().size();
      if (element instanceof MethodEntering) {
        --size;
      }
      // Elements inside called methods are not scanned, so usages are recorded only for the
      // analysed method's own elements.
      if (size > 0) {
        return super.preSimulation(element);
      }
      // For a lock or unlock call, its arguments are not ordinary uses: records for the variables
      // it reads are dropped instead of added.
      if (_criticalSectionStateModified) {
        _criticalSectionStateModified = false;
        removedGlobalVarsUsedInCall(element);
        return super.preSimulation(element);
      }
      // Exit elements are not scanned for variable uses.
      if (element instanceof MethodExit) {
        return super.preSimulation(element);
      }
      
      // Frame 0 of the call-stack variables gives the analysed method and its target object
      // region.
      final PathSimulationState state = getPath().getSimulationState();
      final IMethodVariables vars = state
          .getEnvironment().getCallsStackVariables().get(0);
      // In constructors and destructors the region stays null, so fields reached through this are
      // not treated as shared there.
      Region targetObjectRegion = !UFlags.isConstructor(vars.getMethod().getFlags()) && 
            !UFlags.isDestructor(vars.getMethod().getFlags()) ? vars.getTargetObjectRegion() : null;
      UsageVisitor visitor = new UsageVisitor(targetObjectRegion, state);
      LValueTraverser.DEFAULT_INSTANCE.traverse(element, visitor);
      
      // exclude variables defined in modified element
      visitor._variables.removeAll(getDefinedVariables(element.getCfgElement()));
      
      // Nothing is recorded when every found variable was filtered out or was just defined by this
      // element.
      if (!visitor._variables.isEmpty()) {
        setGlobalVarsUsage(visitor._variables, element);
      }
      return super.preSimulation(element);
    }

    /**
     * Gathers the variables this element creates, so that initialising them is not counted as a
     * use.
     */
    private Set<ITyped> getDefinedVariables(IControlFlowElement element) {
      Set<ITyped> result = new HashSet<ITyped>();
      // 128L: flag of elements that modify the defined variable
      if (element instanceof ISingleDefinition
          && UControlFlowElement.checkFlag(element, UCfeFlags.DECLARATION)) {
        result.add(((ISingleDefinition)element).getDefinedVariable());
      }
      // A constructor call creates its target object, so that object is treated as defined rather
      // than used.
      if (element instanceof IMethodCall) {
        IMethodCall methodCall = (IMethodCall)element;
        ITyped thiz = methodCall.getTargetObject();
        if (methodCall.getTargetMethod().isConstructor()) {
          result.add(thiz);
        }
      }
      return result;
    }

    /**
     * Returns true when the call's target matches the open or the close model; if it matches both,
     * only the open branch runs.
     */
    private boolean handleLockingStatement(IPathElement element) {
      boolean result = false;
      MethodCallPathElement methodCall = (MethodCallPathElement)element;
      ModelMethodDescriptor openDescriptor = _openLockMatcher.getAssociatedObject(
          methodCall.getTargetMethod());
      ModelMethodDescriptor closeDescriptor = _closeLockMatcher.getAssociatedObject(
          methodCall.getTargetMethod());
      if (openDescriptor != null) {
        // entered to critical section
        if (element instanceof MethodExit) {
          // A lock takes effect when the open call returns, so entry is counted on its exit
          // element.
          List<ILValue> values = getLockingObjects(methodCall, openDescriptor, this, getPath().getSimulationState());
          // When no locking object can be resolved, the shared FAKE placeholder is counted so the
          // section still opens; a later unresolved unlock closes it again.
          if (values.isEmpty()) {
            ((GlobalVarsUsageRuleState) getState()).enteredToCriticalSection(MissingLockVariableData.FAKE);
          } else {
            // Each locking object is stored as the lvalue together with its dumped text, and each
            // gets its own count.
            for (ILValue val : values) {
              String sRep = UExpressionDumper.getPresentationForExpression(getPath(), val,
                  new MissingLockViolation.MissingLockRuleEnforcerPathValueDumper());
              MissingLockVariableData.ILValueString valueString = new MissingLockVariableData.ILValueString(val, sRep);

              ((GlobalVarsUsageRuleState)getState()).enteredToCriticalSection(valueString);
            }
          }
        }
        // Set for both entering and exit elements of an open call, which makes preSimulation
        // handle the call's arguments.
        result = true;
      } else if (closeDescriptor != null) {
        // exited from critical section
        if (element instanceof MethodEntering) {
          // An unlock is counted on its entering element, so the section ends before the close
          // call itself runs.
          List<ILValue> values = getLockingObjects(methodCall, closeDescriptor, this, getPath().getSimulationState());
          if (values.isEmpty()) {
            ((GlobalVarsUsageRuleState) getState()).exitedCriticalSection(MissingLockVariableData.FAKE);
          } else {
            for (ILValue val : values) {
              String sRep = UExpressionDumper.getPresentationForExpression(getPath(), val,
                  new MissingLockViolation.MissingLockRuleEnforcerPathValueDumper());
              MissingLockVariableData.ILValueString valueString = new MissingLockVariableData.ILValueString(val, sRep);

              ((GlobalVarsUsageRuleState)getState()).exitedCriticalSection(valueString);
            }
          }
        }
        // As with opening, any element of a close call reports a change in the critical-section
        // state.
        result = true;
      }

      return result;
    }

    /**
     * For example fot method call <code>mutex.open(mutex_1)</code> and modeler:
     * <pre>
     * &lt;affect arg="0" list="false"/&gt;
     * </pre>
     * result collection will contain <code>mutex_1</code> element.
     * 
     * @return collection of critical objects
     */
    private List<ILValue> getLockingObjects(MethodCallPathElement methodCall,
        ModelMethodDescriptor descriptor, RuleListener listener, PathSimulationState pathState) {
      // The descriptor selects which call arguments are the affected objects; only the lvalues
      // among them can be mapped to regions.
      List<ISimpleExpression> expressions = UAffectedElement.getAffectedElements(descriptor, methodCall.getMethodCall(),
          listener.getState());
      // Expressions with no region in the current state are dropped silently.
      List<Region> affectedRegions = new ArrayList<Region>();
      for (ISimpleExpression expression : expressions) {
        if (!(expression instanceof ILValue)) {
          continue;
        }
        Region region = USimulationStateReading.getRegion(pathState, (ILValue)expression);
        if (region != null) {
          affectedRegions.add(region);
        }
      }
      // Builds a region-to-global map over all globals and their subregions, so a locking object
      // found through an alias is reported by its global name.
      RegionToGlobalsMapVisitor regionToGlobalVisitor = new RegionToGlobalsMapVisitor(listener);

      // The map fills only through this visit, so it must come before the lookups below.
      pathState.getEnvironment().globals().visitSimpleLValueRegionPairs(regionToGlobalVisitor);
      List<ILValue> result = new ArrayList<ILValue>();
      // Result order follows the affected regions; regions that no global owns add nothing here.
      for (Region affectedRegion : affectedRegions) {
        ILValue value = regionToGlobalVisitor.getRegionsMap().get(affectedRegion);
        if (value != null) {
          result.add(value);
        }
      }
      // Affected regions inside the current object are reported as expressions rooted at this, so
      // member mutexes are also found.
      IMethodVariables variables = pathState
        .getEnvironment().getCallsStackVariables().get(0);
      final Region targetObjectRegion = variables.getTargetObjectRegion();
      // With no target object region, only globals can be returned.
      if (targetObjectRegion != null) {
        ThisReference thisReference = ThisReference.get(variables.getMethod().getDeclaringType());
        Map<Region, ILValue> regionMap = new LinkedHashMap<Region, ILValue>();
        RegionsUtil.getRegionWithSubRegions(listener.getSimulationContext(), targetObjectRegion, thisReference,
            regionMap);
        for (Map.Entry<Region, ILValue> entry : regionMap.entrySet()) {
          if (affectedRegions.contains(entry.getKey())) {
            result.add(entry.getValue());
          }
        }
      }
      return result;
    }

    /**
     * When child method entered then all global variables used in called
     * method should be cleared
     */
    private void removedGlobalVarsUsedInCall(IPathElement element) {
      // Unlike preSimulation, this uses the target object region without checking for constructors
      // or destructors.
      PathSimulationState state = getPath().getSimulationState();
      UsageVisitor visitor = new UsageVisitor(
          state.getEnvironment().getCallsStackVariables().get(0).getTargetObjectRegion(),
          state);
      LValueTraverser.DEFAULT_INSTANCE.traverse(element, visitor);
      // The whole record for each variable is removed, not just the current use.
      for (ILValue variable : visitor._variables) {
        MissingLockVariableData data = new MissingLockVariableData(variable, getPath());
        _usedVariablesData.remove(data);
      }
      // A temporary is resolved through its value to the referenced region, and then to the global
      // that owns that region, if any.
      for (TemporaryVariable tmpVar : visitor._tmpVariables) {
        Value tmpValue = USimulationStateReading.getValue(state, tmpVar);
        // The region map is rebuilt for each temporary from the global table of the rule state.
        Region targetRegion = getState().getSimulationState().getReferenceTarget(tmpValue);
        RegionToGlobalsMapVisitor regionToGlobalVisitor = new RegionToGlobalsMapVisitor(this);
        ISimpleLValueTable table = getState().getSimulationState().getEnvironment().globals();
        table.visitSimpleLValueRegionPairs(regionToGlobalVisitor);
        // Temporaries that point at no global region remove nothing.
        ILValue matchedValue = regionToGlobalVisitor.getRegionsMap().get(targetRegion);
        if(matchedValue != null) {
          MissingLockVariableData data = new MissingLockVariableData(matchedValue, getPath());
          _usedVariablesData.remove(data);
        }
      }
    }

    /**
     * Records the usage of each given variable together with the currently
     * held critical sections, adding the variable to the used variables list
     * if it is not there yet.
     */
    public void setGlobalVarsUsage(Collection<ILValue> globalVariables, IPathElement element) {
      // Every variable in the collection gets the same snapshot of currently held locks.
      GlobalVarsUsageRuleState state = (GlobalVarsUsageRuleState)getState();
      for (ILValue variable : globalVariables) {
        MissingLockVariableData data;
        // The lookup relies on MissingLockVariableData equality for the variable on this path; a
        // missing record is created and appended.
        int index = _usedVariablesData.indexOf(new MissingLockVariableData(variable, getPath()));
        if (index > -1) {
          data = _usedVariablesData.get(index);
        } else {
          data = new MissingLockVariableData(variable, getPath());
          _usedVariablesData.add(data);
        }
        // An empty collection from the state means the use happened outside any critical section.
        data.usedInCriticalSection(state.getCriticalSections(), element);
      }
    }
  }

  /**
   * Sorts lvalues met while traversing an element into shared variables to record and temporaries
   * to resolve later.
   */
  private static class UsageVisitor implements ILValueVisitor {
    Collection<ILValue> _variables = new ArrayList<ILValue>();
    Collection<TemporaryVariable> _tmpVariables = new ArrayList<TemporaryVariable>();
    private final Region _targetObjectRegion;
    private final PathSimulationState _state;

    private UsageVisitor(Region targetObjectRegion, PathSimulationState state) {
      _targetObjectRegion = targetObjectRegion;
      _state = state;
    }

    /**
     * Tests run in order, so a global-rooted value that is already collected falls through to the
     * other branches.
     */
    public void visit(ILValue value) {
      // Values of atomic type are skipped, so they are never reported.
      if (UModelGeneralType.isAtomic(value.getType())) {
        return;
      }
      // The top-most variable is the root of the access path and decides whether the value is
      // global or belongs to this.
      ILValue topMost = MissingLockVariableData.getTopMostVariable(value);
      if (topMost instanceof GlobalVariable && !_variables.contains(value)) {
        _variables.add(value);
      } else if (value instanceof TemporaryVariable) {
        _tmpVariables.add((TemporaryVariable)value);
      } else if (topMost instanceof ThisReference && _targetObjectRegion != null) {
        // Only field accesses through this count, and only when this resolves to the analysed
        // method's own target object region.
        if (value instanceof FieldAccess) {
          final Region region = USimulationStateReading.getRegion(_state, topMost);
          if (_targetObjectRegion.equals(region)) {
            _variables.add(value);
          }
        }
      }
    }
  }

  /**
   * Keeps a nesting count for each locking object on one path, so re-entrant locking needs a
   * matching number of unlocks.
   */
  private class GlobalVarsUsageRuleState extends RuleState {
    /**
     * Insertion order is kept, so reported sections appear in the order they were first entered.
     */
    Map<MissingLockVariableData.ILValueString, Integer> _criticalSections = 
        new LinkedHashMap<MissingLockVariableData.ILValueString, Integer>();

    public GlobalVarsUsageRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }

    /**
     * Returns a copy, so records keep the locks held at the time of use even as counts change
     * later.
     */
    public Collection<MissingLockVariableData.ILValueString> getCriticalSections() {
      return new LinkedHashSet<MissingLockVariableData.ILValueString>(_criticalSections.keySet());
    }

    /**
     * For example, locking m twice gives the count {m=2}.
     */
    public void enteredToCriticalSection(MissingLockVariableData.ILValueString lockingObject) {
      Integer count = _criticalSections.get(lockingObject);
      if (count == null) {
        count = 1;
      } else {
        count++;
      }
      _criticalSections.put(lockingObject, count);
    }

    /**
     * Continuing the example, one unlock leaves {m=1} and a second removes m.
     */
    public void exitedCriticalSection(MissingLockVariableData.ILValueString lockingObject) {
      Integer count = _criticalSections.get(lockingObject);
      // An unlock with no matching lock is ignored, so counts never go below one.
      if (count == null) {
        return;
      }

      if (count == 1) {
        _criticalSections.remove(lockingObject);
      } else {
        count--;
        _criticalSections.put(lockingObject, count);
      }
    }

    /**
     * Each branch of a path gets its own count map; Integer values cannot change, so copying the
     * entries is enough.
     */
    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones)
        throws CloneNotSupportedException {
      GlobalVarsUsageRuleState state = (GlobalVarsUsageRuleState)super.deepClone(clones);
      state._criticalSections = new LinkedHashMap<MissingLockVariableData.ILValueString, Integer>();
      state._criticalSections.putAll(_criticalSections);
      return state;
    }
  }

  /**
   * Marks the first path element as the point of incorrect synchronization and all other elements
   * as an example of correct usage.
   */
  private class MissingLockPresentationProvider extends AbstractPresentationProvider {
    protected MissingLockPresentationProvider(FinishedFlowPath path) {
      super(path);
    }

    /**
     * Uses only the element's position in the path, not its content.
     */
    @Override
    public ElementPresentation getPresentation(IFlowPathElementPointer pathElement) {
      if (!pathElement.hasPrevious()) {
        ElementPresentation presentation = new ElementPresentation("CP"); //$NON-NLS-1$
        presentation.appendComment(Messages.MLOCK_INCORRECT_SYNCHRONIZATION);
        return presentation;
      } else {
        ElementPresentation presenattion = new ElementPresentation("!"); //$NON-NLS-1$
        presenattion.appendComment(Messages.MLOCK_EXAMPLE_OF_CORRECT_USAGE);
        return presenattion;
      }
    }

    /**
     * No precomputation is needed, since each presentation is built on request.
     */
    @Override
    protected void calculatePresentations0() throws PresentationException {}
  }
  
  /**
   * Visits a simple-lvalue table and maps each region, including its subregions, to the lvalue
   * expression that reaches it.
   */
  public static class RegionToGlobalsMapVisitor implements ISimpleLValueRegionVisitor {
    private final RuleListener _listener;

    public RegionToGlobalsMapVisitor(RuleListener listener) {
      _listener = listener;
    }

    /**
     * Filled across all visited pairs; the caller reads it after visiting a whole table.
     */
    private Map<Region, ILValue> _regionsMap = new HashMap<Region, ILValue>();

    /**
     * Returns map of regions and {@link GlobalVariable}s
     * 
     * @return collection of regions and {@link GlobalVariable}s
     */
    public Map<Region, ILValue> getRegionsMap() {
      return _regionsMap;
    }

    /**
     * RegionsUtil adds the region and its subregions to the shared map under expressions based on
     * this variable.
     */
    public void visit(ISimpleLValue variable, Region region) {
      RegionsUtil.getRegionWithSubRegions(_listener.getSimulationContext(), region, variable, _regionsMap);
    }
  }
}
