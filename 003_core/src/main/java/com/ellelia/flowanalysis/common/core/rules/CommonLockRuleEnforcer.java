/*
 * Tracks which lock or mutex objects are held along each simulated flow path, for subclasses that
 * enforce lock rules. Acquisitions come from acquire-lock path elements or from method entries
 * matched against the mutex model's open-resource descriptors. Releases come from release-lock
 * elements or from method exits matched against close-resource descriptors. Each acquired object
 * gets its own tracked set holding its memory region, plus a LockInfo keyed by that set's index
 * that records where on the path the lock was taken. A release clears the newest tracked set
 * containing the released region and sets its LockInfo position to -1. A lock call that throws, or
 * that the lock simulator reports as failed, undoes the sets added by the last acquisition.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.checker.rule.MultithreadingRuleParameters;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;

import java.util.ArrayList;
import java.util.HashMap;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The class contains elements common for mutex and lock rule enforcers.
 */
public abstract class CommonLockRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Built from the mutex model's open-resource aspect. It finds acquisitions at method entries,
   * and at method exits it selects the calls that get lock simulator constraints.
   */
  protected final AbstractMethodMatcher<ModelMethodDescriptor> _lockAcquireMatcher;
  protected final AbstractMethodMatcher<ModelMethodDescriptor> _lockReleaseMatcher;
  /**
   * Nesting depth of CommonLockRuleState.deepClone calls. The counter lives on the enforcer, so
   * all states it creates share it. The extension is cloned only at depth 1.
   */
  private int _deepClonelevel = 0;
  /**
   * isRecursive compares these names with a structure region's general type name.
   */
  private static final String RECURSIVE_MUTEX = "recursive_mutex";
  private static final String RECURSIVE_TIMED_MUTEX = "recursive_timed_mutex";

  protected CommonLockRuleEnforcer(MultithreadingRuleParameters multiThreadingParams, ParameterizableMap parameters, IRuleDescriptor descriptor) {
    super(parameters, descriptor);
    final IModelersBuilder<ModelMethodDescriptor> builder = multiThreadingParams.getModelersBuilder(
        UModels.getXmlModels(ModelAspectId.MUTEX_MODEL));
    this._lockAcquireMatcher = builder.getModeler(ModelAspectId.OPEN_RESOURCE_MODEL);
    this._lockReleaseMatcher = builder.getModeler(ModelAspectId.CLOSE_RESOURCE_MODEL);
  }

  @Override
  protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
    return new CommonLockRuleState(startingPath, trackedSetFactory);
  }

  /**
   * Returns the descriptor the matcher associates with the called method. Returns null when the
   * element is not a method call or the call does not match. Wrapping the matcher in
   * MethodCallMatcher lets matching use the current simulation state.
   */
  private ModelMethodDescriptor getModelMethodDescriptor(AbstractMethodMatcher<ModelMethodDescriptor> abstractMethodMatcher, IPathElement pathElement,
                                                         PathSimulationState simulationState) {
    if (!(pathElement instanceof MethodCallPathElement)) {
      return null;
    }
    MethodCallMatcher<ModelMethodDescriptor> matcher = new MethodCallMatcher<>(abstractMethodMatcher);

    return matcher.getAssociatedObject(((MethodCallPathElement)pathElement).getMethodCall(), ((MethodCallPathElement)pathElement).getTargetMethod(),
                                       simulationState);
  }

  /**
   * Maps each object locked by the element to the API note of its resource descriptor. Explicit
   * acquire-lock elements get a null note. Insertion order is kept, so preSimulation creates
   * tracked sets in this order. A repeated expression keeps one entry, holding the last note.
   */
  protected Map<ISimpleExpression, String> getLockedObjects(IPathElement element, FlowPath path, RuleState ruleState) {
    LinkedHashMap<ISimpleExpression, String> result = new LinkedHashMap<>();

    if (element instanceof IAcquireLockElement) {
      result.put(((IAcquireLockElement)element).getLocked(), null);
    }

    if (element instanceof MethodEntering) {
      MethodEntering methodEntering = (MethodEntering)element;
      ModelMethodDescriptor methodDescriptor = getModelMethodDescriptor(_lockAcquireMatcher, element, path.getSimulationState());
      // Only a ResourceMethodDescriptor contributes here. Other descriptor kinds, or no match, add
      // nothing.
      if (methodDescriptor instanceof ResourceMethodDescriptor) {
        String apiNote = ((ResourceMethodDescriptor)methodDescriptor).getApiNote();
        for (ISimpleExpression affectedSimpleExpresion : UAffectedElement.getAffectedElements(methodDescriptor, methodEntering.getMethodCall(), ruleState)) {
          result.put(affectedSimpleExpresion, apiNote);
        }
      }
    }
    return result;
  }

  /**
   * Collects expressions released by the element. The list may hold duplicates and may be empty.
   */
  protected List<ISimpleExpression> getUnlockedObjects(IPathElement element, FlowPath path, RuleState ruleState) {
    List<ISimpleExpression> result = new ArrayList<>();

    if (element instanceof IReleaseLockElement) {
      result.add(((IReleaseLockElement)element).getLocked());
    }

    // Model-matched releases are recognised when the call exits, while model-matched acquisitions
    // are recognised when it is entered.
    if (element instanceof MethodExit) {
      MethodCallPathElement methodCallPathElement = (MethodCallPathElement)element;
      ModelMethodDescriptor methodDescriptor = getModelMethodDescriptor(this._lockReleaseMatcher, element, path.getSimulationState());
      if (methodDescriptor != null) {
        result.addAll(UAffectedElement.getAffectedElements(methodDescriptor, methodCallPathElement.getMethodCall(), ruleState));
      }
    }

    return result;
  }

  public class CommonLockRuleViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    public CommonLockRuleViolationDetector(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(IPathElement element) {
      CommonLockRuleState state = (CommonLockRuleState)getState();
      LockSimulator lockSimulator = new LockSimulator();
      // If the lock simulator's extension reports that the previous acquisition on this path
      // failed, its tracked sets are cleared before this element's locks are added.
      if (lockSimulator.wasLastLockUnsuccessful(state._extension, getPath(), getPathBuildingEnvironment())){
        unsuccessfullLockFound();
      }

      Map<ISimpleExpression, String> lockedObjects = getLockedObjects(element, getPath(), getState());
      int addedRegion = 0;
      if (!lockedObjects.isEmpty()) {
        for (Map.Entry<ISimpleExpression, String> lockedObject : lockedObjects.entrySet()) {
          // Only lvalues have a region. Other expressions get no tracked set and are not counted
          // in addedRegion.
          if (lockedObject.getKey() instanceof ILValue) {
            ++addedRegion;
            Region region = USimulationStateReading.getRegion(state.getPath().getSimulationState(), (ILValue)lockedObject.getKey());
            state.addNewTrackedSet()
                 .add(region);

            // The key is the index of the set just added. For example, with two existing sets the
            // new one is index 2, so the LockInfo is stored under 2. The position is the index of
            // the path's last element.
            state._locks.put(state.getTrackedSetsArrayList()
                                  .size()
                                  - 1, new CommonLockRuleEnforcer.LockInfo(getPath().getSize() - 1, lockedObject.getKey(), lockedObject.getValue()));
          }
        }
        // Records how many sets this element added, so unsuccessfullLockFound clears exactly those
        // from the end of the list. An element that locks nothing leaves the earlier count in
        // place.
        state._numberOfMutexesInLastLock = addedRegion;
      }
      return super.preSimulation(element);
    }

    @Override
    public void postSimulation(IPathElement element) {

      // The base simulation runs first, so the regions read below reflect this element.
      super.postSimulation(element);
      CommonLockRuleState state = (CommonLockRuleState)getState();
      if (element instanceof MethodExit) {
        MethodExit methodExit = (MethodExit)element;

        ModelMethodDescriptor methodDescriptor = getModelMethodDescriptor(_lockAcquireMatcher, element, getPath().getSimulationState());
        if (methodDescriptor != null) {

          // A lock call that exits with no thrown types gets the simulator's constraints on its
          // outcome. A throwing exit is treated as a failed lock.
          if (methodExit.getThrownTypes().length == 0) {
            LockSimulator.setConstraints(methodExit, methodDescriptor, ((CommonLockRuleState)getState())._extension, getPath());
          } else {
            unsuccessfullLockFound();
          }
        }
      }

      List<ISimpleExpression> unlockedObjects = getUnlockedObjects(element, getPath(), this.getState());
      for (ISimpleExpression expression : unlockedObjects) {
        if (expression instanceof ILValue) {
          Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue)expression);
          if(region == null) {
            continue;
          }
          // Scans from the newest tracked set down to the first one this state created, stopping
          // at the first match. Only the most recent acquisition of a region is released. For
          // example, if sets 3 and 5 both hold region R, releasing R clears set 5 and leaves set 3
          // held.
          for (int index = state.getTrackedSetsArrayList().size() - 1; index >= state._firstTrackedSetIndex; --index) {
            TrackedSet trackedSet = state.getTrackedSetsArrayList().get(index);
            if (trackedSet.contains(region)) {
              trackedSet.clear();
              // A position of -1 marks the lock released, so getActualLocks skips it. The map
              // entry itself stays.
              state.getLockInfo(index)._pathPosition = -1;
              break;
            }
          }
        }
      }
    }

    /**
     * Undoes the last acquisition by clearing the last _numberOfMutexesInLastLock tracked sets and
     * marking their LockInfo released. It relies on those sets still being at the end of the list.
     * It also resets the extension's last path.
     */
    protected void unsuccessfullLockFound() {
      CommonLockRuleState state = (CommonLockRuleState)getState();
      state._extension.setLastPath(null);
      for (int i = 0; i < state._numberOfMutexesInLastLock; ++i) {
        int index = state.getTrackedSetsArrayList().size() - 1 - i;
        state.getTrackedSetsArrayList().get(index).clear();
        state.getLockInfo(index)._pathPosition = -1;
      }
    }

    /**
     * When a pointer region is initialised to point at targetRegion, each lock whose expression
     * denotes that pointer region is checked. If the expression's dereference resolves to
     * targetRegion, the expression is replaced by the dereference, so the LockInfo names the
     * pointed-to object.
     */
    @Override
    public void initializeReference(Region region, Region targetRegion) {
      super.initializeReference(region, targetRegion);

      CommonLockRuleState state = (CommonLockRuleState)getState();
      for (LockInfo lockInfo : state._locks.values()) {
        if (lockInfo._expression instanceof ILValue) {
          Region lockInfoRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue)lockInfo._expression);
          if (region.equals(lockInfoRegion)) {
            PointerDeref pointerDeref = PointerDeref.get((ILValue)lockInfo._expression);
            Region pointerDerefRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), pointerDeref);
            if ((pointerDerefRegion != null) && pointerDerefRegion.equals(targetRegion)) {
              lockInfo.updateSimpleExpression(pointerDeref);
            }
          }
        }
      }
    }
  }

  /**
   * Per-path rule state that adds lock bookkeeping to the tracked sets. It is deep-cloned when
   * paths split.
   */
  protected class CommonLockRuleState extends RuleState {

    private ILockSimulatorRuleStateExtension _extension = new LockSimulatorRuleStateExtension();
    private int _numberOfMutexesInLastLock = 0;
    /**
     * Keyed by tracked-set index. Entries are kept after release with position -1.
     */
    protected HashMap<Integer, LockInfo> _locks = new HashMap<>();

    /**
     * Field initialisers run after the super constructor, so this holds the number of tracked sets
     * present at construction. Release scans never go below it.
     */
    private int _firstTrackedSetIndex = this.getTrackedSetsArrayList()
                                            .size();

    protected CommonLockRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }

    /**
     * Returns the LockInfo entries that are not released, in HashMap order, which need not match
     * acquisition order.
     */
    public List<LockInfo> getActualLocks() {
      List<LockInfo> result = new ArrayList<>();
      for (Map.Entry<Integer, LockInfo> entry : this._locks.entrySet()) {
        if (entry.getValue()
                 .getPathPosition() != -1) {
          result.add(entry.getValue());
        }
      }
      return result;
    }

    public LockInfo getLockInfo(int trackedSetIndex) {
      return this._locks.get(trackedSetIndex);
    }

    /**
     * Each LockInfo is copied into a new object. Releasing a lock or rewriting its expression on
     * one path then leaves the clone's locks unchanged. The extension is deep-cloned only at the
     * outermost nesting level, tracked by the shared counter.
     */
    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      CommonLockRuleState state = (CommonLockRuleState)super.deepClone(clones);
      _deepClonelevel++;
      // only the outermost clone copies the extension
      if (_deepClonelevel == 1) {
        state._extension = (ILockSimulatorRuleStateExtension)this._extension.deepClone(clones);
      }
      state._locks = new HashMap<Integer, LockInfo>();
      for (Map.Entry<Integer, LockInfo> entry : this._locks.entrySet()) {
        state._locks.put(entry.getKey(), new LockInfo(entry.getValue()
                                                           .getPathPosition(), entry.getValue()
                                                                                    .getExpression(), entry.getValue()
                                                                                                           .getApiNote()));
      }
      _deepClonelevel--;
      return state;
    }
  }

  /**
   * Returns true only for a structure region whose general type name, read with getName(false),
   * equals one of the two recursive names. Every other region gives false.
   */
  public static boolean isRecursive(Region region) {
    if (region instanceof StructureRegion) {
      RefineableGeneralType type = ((StructureRegion)region).getGeneralType();

      String sName = type.getName(false);
      if (RECURSIVE_MUTEX.equals(sName) || RECURSIVE_TIMED_MUTEX.equals(sName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Holds one acquisition: its path position, or -1 once released; the expression naming the
   * locked object; and the descriptor's API note, which may be null.
   */
  public static class LockInfo {

    private int _pathPosition;
    private ISimpleExpression _expression;
    private String _apiNote;

    public LockInfo(int pathPosition, ISimpleExpression expression, String apiNote) {
      this._expression = expression;
      this._pathPosition = pathPosition;
      this._apiNote = apiNote;
    }

    public int getPathPosition() {
      return this._pathPosition;
    }

    public ISimpleExpression getExpression() {
      return this._expression;
    }

    public String getApiNote() {
      return this._apiNote;
    }

    /**
     * Called by initializeReference to replace a pointer expression with its dereference.
     */
    public void updateSimpleExpression(ISimpleExpression expression) {
      this._expression = expression;
    }
  }
}
