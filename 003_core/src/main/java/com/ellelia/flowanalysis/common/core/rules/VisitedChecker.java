/*
 * Detects when a flow path reaches a control-flow join point in a state another path already
 * reached there, and reports true in that case. wasVisited(FlowPath) filters to elements with
 * several predecessors. It then builds a key from the loop iteration, the topmost unhandled
 * exception, the rule listener's class and the call stack, and records that key with the path's
 * simulation state slices in a per-element multimap. A later path counts as visited when an equal
 * entry from a different path object with the same flow kind is already stored. The map lives as
 * long as the checker, so every qualifying call adds to shared state.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.IPathStateFactory;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.UForwardEHContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.slice.SimulationStateSlice;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple helper class for tracking already visited path elements.
 *
 */
public final class VisitedChecker {

  /**
   * For each path element, maps the state slices a path had there to the keys recorded with that
   * state; entries are only ever added, never removed.
   */
  private final Map<IPathElement, MultiMap<List<SimulationStateSlice>, KeyWithPathID>> _visitedStates =
      new HashMap<IPathElement, MultiMap<List<SimulationStateSlice>, KeyWithPathID>>();
  private final IPathStateFactory _pathStateFactory;

  public VisitedChecker(IPathStateFactory pathStateFactory) {
    _pathStateFactory = pathStateFactory;
  }

  /**
   * Only join points are checked: elements with more than one predecessor that are not the
   * convergence of an and/or operator's branches and are not flagged IF_CONTROL. Any other element
   * returns false and is not recorded.
   */
  public boolean wasVisited(FlowPath path) {
    IPathElement element = path.getLastPathElement();
    IControlFlowElement cfgElement = element.getCfgElement();
    IControlFlowElement[] aPreviousFlowElements = cfgElement.getPreviousFlowElements();
    if (aPreviousFlowElements.length > 1 &&
        !FAExtensions.getCfgLanguageTools().isBranchConvergenceForAndOrOrOperator(
            aPreviousFlowElements) &&
        !UCfeFlags.testFlag(cfgElement, UCfeFlags.IF_CONTROL)) {

      // The enclosing loop's if statement selects which loop iteration counter goes into the key,
      // so the same state on different iterations is kept apart.
      IIfStatement loopIfStatement = UControlFlowElement.getLoopIfStatement(cfgElement);
      return wasVisited(element, _pathStateFactory.getPathStates(path), path, loopIfStatement);

    }
    return false;
  }

  /**
   * Creates the element's multimap on first use, then adds the state list with a new key; the
   * result is true exactly when MultiMap.add returns false for this pair. Arrays.asList gives the
   * slice array element-wise list equality, so paths with equal slices share one map key.
   */
  private boolean wasVisited(IPathElement addedElement,
                             SimulationStateSlice[] pathStates,
                             FlowPath path,
                             IIfStatement loopIfStatement) {
    MultiMap<List<SimulationStateSlice>, KeyWithPathID> descriptorsMap = _visitedStates.get(addedElement);
    if (descriptorsMap == null) {
      descriptorsMap = new MultiMap<List<SimulationStateSlice>, KeyWithPathID>();
      _visitedStates.put(addedElement, descriptorsMap);
    }
    return !descriptorsMap.add(Arrays.asList(pathStates), new KeyWithPathID(getKey(path, loopIfStatement),
                                                                            path));
  }

  /**
   * Casts the path's state to RuleState, so this precondition must hold: a path carrying any other
   * state type fails here with a ClassCastException.
   */
  private Object getKey(FlowPath path, IIfStatement ifStatement) {
    int loopIteration = path.getSimulationContext().getLoopIteration(ifStatement);
    IModelGeneralType unprocessedException =
        UForwardEHContext.getTopmostUnhandledException(path.getForwardContext().getEHContext());
    SimulationBasedRuleEnforcer.RuleState ruleState = (SimulationBasedRuleEnforcer.RuleState)path.getState();
    return new Key(unprocessedException,
                   loopIteration,
                   ruleState.getRuleListener().getClass(),
                   path.getForwardContext().getCallStack());
  }

  /**
   * Separates otherwise equal simulation states: two keys match only for the same loop iteration,
   * the same topmost unhandled exception (both may be null), the same rule listener class and
   * equal call stacks.
   */
  private static final class Key {
    private final IModelGeneralType _unprocessedException;
    private final int _loopIteration;
    private final Class<?> _ruleListenerClass;
    private final CallStack _callStack;

    Key(IModelGeneralType unprocessedException, int loopIteration, Class<?> ruleListenerClass, CallStack callStack) {
      _unprocessedException = unprocessedException;
      _loopIteration = loopIteration;
      _ruleListenerClass = ruleListenerClass;
      _callStack = callStack;
    }

    @Override
    public int hashCode() {
      // A null exception or listener class just skips its mixing step; e.g. iteration 2, no
      // exception, listener hash h and call-stack hash c give 31*(31*2 + h) + c. The call stack
      // must be non-null here and in equals.
      int result = _loopIteration;
      if (_unprocessedException != null) {
        result = 31*result + _unprocessedException.hashCode();
      }
      if (_ruleListenerClass != null) {
        result = 31*result + _ruleListenerClass.hashCode();
      }
      return 31*result + UArrays.hashCode(_callStack.toArray());
    }

    @Override
    public boolean equals(Object object) {
      Key other = (Key)object;
      return _loopIteration == other._loopIteration &&
          UObject.equals(_unprocessedException, other._unprocessedException) &&
          UObject.equals(_ruleListenerClass, other._ruleListenerClass) &&
          _callStack.equals(other._callStack);
    }

    @Override
    public String toString() {
      return "ex:" + _unprocessedException + " iter:" + _loopIteration + " rl:" + _ruleListenerClass + " cs:" +
          _callStack;
    }
  }

  /**
   * Pairs a Key with the identity of the path that produced it, and with whether that path's last
   * real element (ignoring trailing scope ends) is ordinary flow rather than a return or throw.
   */
  private static final class KeyWithPathID {
    private final Object _key;
    private final int _pathID;
    private final boolean _isNormalExecutionFlow;

    protected KeyWithPathID(Object key, FlowPath path) {
      _key = key;
      _pathID = System.identityHashCode(path);
      IFlowPathElementPointer pointer = path.getLastElementPointer();
      // Walks backwards over IScopeEnd elements; the first other element decides the flag, and a
      // path holding only scope ends, or no elements, counts as normal flow.
      while (pointer != null) {
        IPathElement pathElement = pointer.getPathElement();
        if (pathElement instanceof IScopeEnd) {
          pointer = pointer.getPrevious();
        } else {
          _isNormalExecutionFlow = !(pathElement instanceof IReturnStatement) &&
              !(pathElement instanceof IThrowStatement);
          return;
        }
      }
      _isNormalExecutionFlow = true;
    }

    /**
     * Equal only for different path objects: an entry recorded by the same path never matches. A
     * path is therefore flagged only when another path reached this element with an equal key, the
     * same flow kind and the same states.
     */
    @Override
    public boolean equals(Object object) {
      KeyWithPathID key = (KeyWithPathID)object;
      return (_isNormalExecutionFlow == key._isNormalExecutionFlow) &&
          (_pathID != key._pathID) &&
          (UObject.equals(_key, key._key));
    }

    /**
     * Hashes only the key, so entries that differ only in path ID or flow kind land in the same
     * bucket and equals tells them apart.
     */
    @Override
    public int hashCode() {
      return _key != null ? _key.hashCode() : 0;
    }

    @Override
    public String toString() {
      return _key + " id:" + _pathID;
    }
  }
}
