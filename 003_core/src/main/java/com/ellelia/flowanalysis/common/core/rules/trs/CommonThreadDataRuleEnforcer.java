/*
 * Tracks which mutexes are held at each point of a simulated flow path. Before an element is
 * simulated, the detector resolves each locked expression to a region. It comes either from an
 * acquire-lock element or from a modelled lock call on method entering. Each region found goes
 * into a new tracked set, with a LockInfo keyed by that set's index. After simulation, a modelled
 * lock call's exit either records lock constraints (normal return) or rolls back the last lock's
 * sets (exceptional exit). Release elements and modelled unlock calls then clear the newest
 * tracked set holding the released region and mark its LockInfo inactive with position -1. After
 * each step the enforcer refreshes its _actualLocks and _allLocks snapshots from the current state
 * so its getters can read them.
 */
package com.ellelia.flowanalysis.common.core.rules.trs;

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
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.checker.rule.MultithreadingRuleParameters;
import com.ellelia.flowanalysis.common.core.rules.ILockSimulatorRuleStateExtension;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.LockSimulator;
import com.ellelia.flowanalysis.common.core.rules.LockSimulatorRuleStateExtension;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rule enforcer tracking the mutex locks acquired and released along flow paths.
 */
public class CommonThreadDataRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Matcher for mutex lock method calls.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _lockAcquireMatcher;
  /**
   * Matcher for mutex unlock method calls.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _lockReleaseMatcher;

  /**
   * Snapshot of the current state's active locks, refreshed in preSimulation and postSimulation;
   * null until the first element is processed.
   */
  private List<LockInfo> _actualLocks;
  /**
   * Same map object as the current state's _locks, so later changes to that state show through it.
   */
  private Map<Integer, LockInfo> _allLocks;

  /**
   * Reset at the start of every preSimulation, so it reports only a failed lock detected while
   * processing the current element.
   */
  private boolean _unsuccessfulLockFound = false;
  /**
   * Nesting depth of deepClone calls; it lives on the enforcer, so it is shared by every rule
   * state this enforcer creates.
   */
  private int _deepClonelevel = 0;

  public CommonThreadDataRuleEnforcer(ParameterizableMap params, IRuleDescriptor ruleDescription) {
    super(params, ruleDescription);

    // Both matchers come from the mutex XML model: the open-resource modeler matches lock calls
    // and the close-resource modeler matches unlock calls.
    IModelersBuilder<ModelMethodDescriptor> modelersBuilder = new MultithreadingRuleParameters().getModelersBuilder(UModels.getXmlModels(ModelAspectId.MUTEX_MODEL));
    _lockAcquireMatcher = modelersBuilder.getModeler(ModelAspectId.OPEN_RESOURCE_MODEL);
    _lockReleaseMatcher = modelersBuilder.getModeler(ModelAspectId.CLOSE_RESOURCE_MODEL);
  }

  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState(FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
    return new ThreadDataRuleState(path, trackedSetFactory);
  }

  @Override
  protected ViolationDetector createViolationDetector(final SimulationBasedRuleEnforcer.RuleState state) {
    return new ThreadDataViolationDetector(state);
  }
  
  public class ThreadDataViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    public ThreadDataViolationDetector(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(IPathElement pathElement) {
      // Cleared before the failed-lock check so a failure flagged for an earlier element does not
      // leak into this one.
      _unsuccessfulLockFound = false;

      ThreadDataRuleState state = (ThreadDataRuleState) getState();
      // If the lock simulator reports that the previous lock on this path failed, the tracked sets
      // it added are rolled back before any new lock is recorded.
      if (new LockSimulator().wasLastLockUnsuccessful(state._extension, getPath(), getPathBuildingEnvironment())) {
        unsuccessfullLockFound();
      }

      Map<ISimpleExpression, String> tentativeLocked = getLockedObjects(pathElement, getPath(), getState());
      if (!tentativeLocked.isEmpty()) {
        // Counts only l-value targets with a region, the ones that get a tracked set, so
        // unsuccessfullLockFound clears exactly the tracked sets this element added.
        int sum = 0;

        for (Map.Entry<ISimpleExpression, String> mappingLocked : tentativeLocked.entrySet()) {
          if (mappingLocked.getKey() instanceof ILValue) {
            ILValue tentativeLocked_lvalue = (ILValue) mappingLocked.getKey();

            // Expressions without a region get no tracked set and are not counted, so the rollback
            // count matches the sets actually added.
            Region region = USimulationStateReading.getRegion(state.getPath().getSimulationState(), tentativeLocked_lvalue);
            if (region != null) {
              sum++;
              TrackedSet set = state.addNewTrackedSet();
              set.add(region);

              // The key is the index of the set just added; for example, if three sets exist after
              // adding, the key is 2. The position is the index of the last element currently on
              // the path.
              state._locks.put(state.getTrackedSetsArrayList().size() - 1, new LockInfo(getPath().getSize() - 1, mappingLocked.getKey(), mappingLocked.getValue()));
            }
          }
        }
        // Overwritten only when this element locks something, so the count always describes the
        // most recent locking element; if it locked two regions, a rollback clears the last two
        // sets.
        state._numberOfMutexesInLastLock = sum;
      }

      _actualLocks = state.getActualLocks();
      _allLocks = state._locks;

      // The base detector runs only after this element's new tracked sets are in place.
      boolean result = super.preSimulation(pathElement);

      return result;
    }

    @Override
    public void postSimulation(IPathElement pathElement) {
      // The base simulation runs first, so the region lookups below read the state after this
      // element.
      super.postSimulation(pathElement);

      ThreadDataRuleState state = (ThreadDataRuleState) getState();
                  
      if (pathElement instanceof MethodExit) {

        MethodExit methodExit = (MethodExit) pathElement;

        // Only the exit of a call matched by the lock model is checked for lock success or
        // failure.
        ModelMethodDescriptor methodDescriptor = CommonThreadDataUtil.getModelMethodDescriptor(_lockAcquireMatcher, pathElement, getPath().getSimulationState());
        if (methodDescriptor != null) {
          // A normal return records the constraints of a successful lock; any thrown type treats
          // the lock as failed and rolls back its sets.
          if (methodExit.getThrownTypes().length == 0) {
            LockSimulator.setConstraints(methodExit, methodDescriptor, ((ThreadDataRuleState) getState())._extension, getPath());
          } else // exceptional
          {
            unsuccessfullLockFound();
          }
        }
      }
          
      // Find the objects to unlock and clear the most recent tracked set holding each of them
      List<ISimpleExpression> tentativeUnlocked = getUnlockedObjects(pathElement, getPath(), getState());

      for (ISimpleExpression tentativeUnlocked_expression : tentativeUnlocked) {
        if (!(tentativeUnlocked_expression instanceof ILValue)) {
          continue;
        }
                
        ILValue tentativeUnlocked_lvalue = (ILValue) tentativeUnlocked_expression;

        Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), tentativeUnlocked_lvalue);
        if (region == null) {
          continue;
        }

        // The search runs from the newest set down to this state's first set and stops at the
        // first match, so a region locked twice is released one level at a time. For example, with
        // sets A at 0, B at 1 and A at 2, unlocking A clears only index 2.
        for (int j = state.getTrackedSetsArrayList().size() - 1; j >= state._firstTrackedSetIndex; j--) {
          TrackedSet nextSet = state.getTrackedSetsArrayList().get(j);
          if (nextSet.contains(region)) {
            nextSet.clear();
            // Position -1 marks the lock as released, which removes it from getActualLocks without
            // deleting its entry.
            state.getLockInfo(j)._pathPosition = -1;
            
            break;
          }
        }
      }
      _actualLocks = state.getActualLocks();
      _allLocks = state._locks;

    }

    /**
     * Rolls back the most recent lock: it resets the simulator's last path and clears the last
     * _numberOfMutexesInLastLock tracked sets. These are the ones the latest locking element
     * appended. For example, with five sets and a count of 2, indices 4 and 3 are cleared.
     */
    protected void unsuccessfullLockFound() {
      ThreadDataRuleState state = (ThreadDataRuleState) getState(); 
      state._extension.setLastPath(null);
      for (int index = 0; index < state._numberOfMutexesInLastLock; ++index) {
        int idx = state.getTrackedSetsArrayList().size() - 1 - index;
        state.getTrackedSetsArrayList().get(idx).clear();
        state.getLockInfo(idx)._pathPosition = -1;
      }
      _unsuccessfulLockFound = true;
    }

    /**
     * When region other is rebound to currentRegion, each lock whose expression resolved to other
     * is rewritten to the dereference of that expression. This happens only if that dereference
     * resolves to currentRegion, so later unlocks through the new reference still find the lock.
     */
    @Override
    public void initializeReference(Region other, Region currentRegion) {

      super.initializeReference(other, currentRegion);

      ThreadDataRuleState state = (ThreadDataRuleState) getState();

      for (LockInfo info : state._locks.values()) {
        if (!(info.getExpression() instanceof ILValue)) {
          continue;
        }

        ILValue i_value = (ILValue) info.getExpression();
        Region oldRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), i_value);
        if (other.equals(oldRegion)) {
          PointerDeref newLock = PointerDeref.get(i_value);
          Region newRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), newLock);
          if (newRegion != null && newRegion.equals(currentRegion)) {
            info.updateSimpleExpression(newLock);
          }
        }
      }
    }
  }

  /**
   * Per-path state that pairs the base tracked sets with the lock bookkeeping and the
   * lock-simulator extension.
   */
  public class ThreadDataRuleState extends RuleState {

    /**
     * Holds the lock simulator's per-path data that is used to decide whether the last lock
     * succeeded and to record constraints.
     */
    private ILockSimulatorRuleStateExtension _extension = new LockSimulatorRuleStateExtension();
    private int _numberOfMutexesInLastLock = 0;

    // tracked set index to the LockInfo of the mutex held in that tracked set:
    protected HashMap<Integer, LockInfo> _locks = new HashMap<Integer, LockInfo>();
    /**
     * Captured after the base constructor runs, so unlock searches never reach tracked sets that
     * existed before this state added its own.
     */
    private int _firstTrackedSetIndex = getTrackedSetsArrayList().size();

    protected ThreadDataRuleState(FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }

    /**
     * Builds a new list on each call from entries whose position is not -1; the order follows
     * HashMap iteration, not lock order.
     */
    public List<LockInfo> getActualLocks() {
      List<LockInfo> locks = new ArrayList<LockInfo>();
      for (Map.Entry<Integer, LockInfo> entry : _locks.entrySet()) {
        if (entry.getValue().getPathPosition() != -1) {
          locks.add(entry.getValue());
        }
      }
      return locks;
    }

    /**
     * Returns null for an index that has no recorded lock.
     */
    public LockInfo getLockInfo(int index) {
      return _locks.get(index);
    }
    
    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      // The base class clones the tracked sets first; the lock map is then rebuilt so each clone
      // can release locks independently.
      ThreadDataRuleState result = (ThreadDataRuleState) super.deepClone(clones);

      _deepClonelevel++;

      // The extension is cloned only at the outermost deepClone call; nested calls keep whatever
      // super.deepClone put in result._extension.
      if (_deepClonelevel == 1) {
        result._extension = (ILockSimulatorRuleStateExtension) _extension.deepClone(clones);
      }

      result._locks = new HashMap<Integer, LockInfo>();

      for (Map.Entry<Integer, LockInfo> entry : _locks.entrySet()) {
        // New LockInfo objects keep a clone's position changes from affecting the original; the
        // expression and note objects themselves are shared by reference.
        result._locks.put(entry.getKey(), new LockInfo(entry.getValue().getPathPosition(), entry.getValue().getExpression(), entry.getValue().getApiNote()));
      }

      // Decremented before returning so the depth counter is back to its value from before this
      // call.
      _deepClonelevel--;
      return result;
    }
  }

  /**
   * Describes one lock: the path index where it was taken (-1 once released or rolled back), the
   * locked expression, and an optional API note from the model.
   */
  public static class LockInfo {
    private int _pathPosition;
    private ISimpleExpression _expression;
    private String _apiNote;

    public LockInfo(int pathPosition, ISimpleExpression expression, String apiNote) {
      _expression = expression;
      _pathPosition = pathPosition;
      _apiNote = apiNote;
    }

    public int getPathPosition() {
      return _pathPosition;
    }

    public ISimpleExpression getExpression() {
      return _expression;
    }

    public String getApiNote() {
      return _apiNote;

    }

    /**
     * Called by initializeReference when the locked object is reached through a dereference.
     */
    public void updateSimpleExpression(ISimpleExpression expression) {
      _expression = expression;
    }
  }

  /**
   * Collects the expressions locked by this element, keyed to their model API note (null for
   * acquire-lock elements). The LinkedHashMap keeps insertion order and collapses duplicate
   * expressions into one entry. Modelled lock calls are picked up on method entering, while
   * unlocks are picked up on method exit.
   */
  protected Map<ISimpleExpression, String> getLockedObjects(IPathElement pathElement, FlowPath path, RuleState state) {
    Map<ISimpleExpression, String> mapping = new LinkedHashMap<ISimpleExpression, String>();
    if (pathElement instanceof IAcquireLockElement) {
      mapping.put(((IAcquireLockElement) pathElement).getLocked(), null);
    }
    if (pathElement instanceof MethodEntering) {
      MethodEntering methodTraversal = (MethodEntering) pathElement;
      ModelMethodDescriptor methodDescriptor = CommonThreadDataUtil.getModelMethodDescriptor(_lockAcquireMatcher, pathElement, path.getSimulationState());
      if (methodDescriptor instanceof ResourceMethodDescriptor) {
        String apiNote = ((ResourceMethodDescriptor) methodDescriptor).getApiNote();
        for (ISimpleExpression value : UAffectedElement.getAffectedElements(methodDescriptor, methodTraversal.getMethodCall(), state)) {
          mapping.put(value, apiNote);
        }
      }
    }
    return mapping;
  }

  /**
   * Collects the expressions released by this element. Unlike the locked map, the list keeps
   * duplicates, so each copy clears one more tracked set.
   */
  protected List<ISimpleExpression> getUnlockedObjects(IPathElement pathElement, FlowPath path, RuleState state) {
    List<ISimpleExpression> list = new ArrayList<ISimpleExpression>();
    if (pathElement instanceof IReleaseLockElement) {
      ISimpleExpression expression = ((IReleaseLockElement) pathElement).getLocked();
      list.add(expression);
    }
    if (pathElement instanceof MethodExit) {
      MethodCallPathElement methodCall = (MethodCallPathElement) pathElement;
      // A null descriptor means the call did not match the unlock model, so nothing is added.
      ModelMethodDescriptor methodDescriptor = CommonThreadDataUtil.getModelMethodDescriptor(_lockReleaseMatcher, pathElement, path.getSimulationState());
      if (methodDescriptor != null) {
        List<ISimpleExpression> elements = UAffectedElement.getAffectedElements(methodDescriptor, methodCall.getMethodCall(), state);
        list.addAll(elements);
      }
    }
    return list;
  }

  /**
   * Returns the snapshot from the last processed element, not a live view.
   */
  public List<LockInfo> getActualLocks() {
    return _actualLocks;
  }
  public Map<Integer, LockInfo> getAllLocks() {
    return _allLocks;
  }
  
  public AbstractMethodMatcher<ModelMethodDescriptor> getLockAcquireMatcher() {
    return _lockAcquireMatcher;
  }

  public AbstractMethodMatcher<ModelMethodDescriptor> getLockReleaseMatcher() {
    return _lockReleaseMatcher;
  }

  /**
   * True only when the current element caused a lock rollback.
   */
  public boolean wasUnsuccessfulLockFound() {
    return _unsuccessfulLockFound;
  }

}
