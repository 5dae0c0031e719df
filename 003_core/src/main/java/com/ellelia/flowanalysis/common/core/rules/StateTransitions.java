package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.AddPathInstruction;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.common.ParasoftRuntimeException;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Utility class for simulation state transitions handling.
 */
public final class StateTransitions implements Cloneable, Serializable {

  /**
   * Interface for simulation state transition handling.
   */
  private static interface IProcessingState {

    /**
     * This method is responsible for appropriate transition application.
     * @param ruleState rule simulation state.
     * @param aTransitions array of transitions to process.
     * @param stateTransitions handler of transitions.
     */
    void process(RuleState ruleState, IStateTransition[] aTransitions, StateTransitions stateTransitions);

  };

  /**
   * Constructs new instance for empty state transitions.
   */
  public StateTransitions( ) {
    //no-op
  }

  
  /**
   * Applies state transition.
   * @param transition state transition to apply. 
   * @param ruleState state of the simulation.
   */
  public void applyTransition(IStateTransition transition, RuleState ruleState) {
    // The transition is applied before it is recorded, so the list only holds transitions already
    // applied to a state.
    transition.apply(ruleState);
    _transitions.addLast(transition);
  }

  /**
   * Processes the given transitions according to the current mode. In accumulation mode the first transition
   * is applied and recorded, and the remaining ones (if any) are registered as new branches of the path.
   * In execution mode the next recorded transition is applied instead.
   */
  public void branch(RuleState ruleState, IStateTransition[] transitions) {
    // The mode comes from _iterator, which is accumulation while it is _NO_NEXT_ELEMENT and
    // execution otherwise.
    getState( ).process(ruleState, transitions, this);
  }

  public void branch(RuleState ruleState) {
    // The transitions recorded in the ruleState are copied before this list is cleared, because
    // the two objects may be the same.
    final StateTransitions stateTransitions = ruleState.getStateTransitions();
    final IStateTransition[] transitions = stateTransitions._transitions.toArray( 
        new IStateTransition[stateTransitions._transitions.size()]
    );
    _transitions.clear();
    getState( ).process(ruleState, transitions, this);
  }

  @Override
  public StateTransitions clone() {
    try {
      final StateTransitions clone = (StateTransitions) super.clone();
      // The list is copied, so transitions recorded later on the clone or on the original stay
      // separate. The transition objects themselves are shared.
      clone._transitions = (LinkedList<IStateTransition>) _transitions.clone();
      return clone;
    }
    catch (CloneNotSupportedException e) {
      throw new ParasoftRuntimeException(e);
    }
  }

  public void switchToExecutionMode() {
    // An empty list stays in accumulation mode, because there is nothing to replay.
    _iterator = _transitions.isEmpty( ) ? _NO_NEXT_ELEMENT : 0;
  }

  public IStateTransition getLast( ) {
    // This throws NoSuchElementException when no transition has been recorded.
    return _transitions.getLast( );
  }

  public boolean isEmpty( ) {
    return _transitions.isEmpty( );
  }

  public void setShouldUnshareAtBranching(boolean unshareAtBraching) {
    _unshareAtBraching = unshareAtBraching;
  }

  protected boolean shouldUnshareAtBranching() {
    return _unshareAtBraching;
  }

  private IProcessingState getState( ) {
    return _iterator == _NO_NEXT_ELEMENT ? _TRANSITIONS_ACCUMULATION : _TRANSITIONS_EXECUTION;
  }

  private IStateTransition nextTransition() {
    final IStateTransition result = _transitions.get(_iterator);
    ++_iterator;
    // After the last recorded transition, replay ends and the object falls back to accumulation
    // mode.
    if (_iterator == _transitions.size()) {
      _iterator = _NO_NEXT_ELEMENT;
    }
    return result;
  }


  /**
   * List containing simulation state transitions and meta-data - containing information about state.
   */
  private LinkedList<IStateTransition> _transitions = new LinkedList<IStateTransition>();

  /**
   * If set to {@link #_NO_NEXT_ELEMENT} then {@link #applyTransition(IStateTransition, RuleState)} method should be used
   * otherwise iterator indicates next transition to {@link #nextTransition()}.
   */
  private int _iterator = _NO_NEXT_ELEMENT;
  private boolean _unshareAtBraching = false;

  private static final int _NO_NEXT_ELEMENT = -1;

  private static final long serialVersionUID = 1L;

  private static final IProcessingState _TRANSITIONS_ACCUMULATION = new IProcessingState( ) {
    public void process(RuleState ruleState, IStateTransition[] aTransitions, StateTransitions stateTransitions) {
      // Transitions 1 to n-1 become new path branches; for example, with 3 transitions, 2 branches
      // are added and transition 0 is applied here.
      if (aTransitions.length > 1) {
        final IStateTransition[] aBranchTransitions = new IStateTransition[aTransitions.length - 1];
        System.arraycopy(aTransitions, 1, aBranchTransitions, 0, aBranchTransitions.length);
        final AddPathInstruction addPathInstruction = new AddPathInstruction(ruleState.getPath(), 
            aBranchTransitions, stateTransitions.shouldUnshareAtBranching());
        ruleState.getRuleListener().getViolationCheckResult()
            .setPathBuildingInstruction(addPathInstruction);
      }
      stateTransitions.applyTransition(aTransitions[0], ruleState);
      // The state is only unshared when there is no branch; with branches, unsharing follows the
      // shouldUnshareAtBranching flag passed to AddPathInstruction.
      if (aTransitions.length == 1) {
        aTransitions[0].simulationStateUnshared(ruleState);
      }
    }
	};

  private static final IProcessingState _TRANSITIONS_EXECUTION = new IProcessingState( ) {
    public void process(RuleState ruleState, IStateTransition[] transitions, StateTransitions stateTransitions) {
      // In execution mode the given array is ignored and the next recorded transition is replayed.
      final IStateTransition transition = stateTransitions.nextTransition();
      transition.apply(ruleState);
      transition.simulationStateUnshared(ruleState);
    }
  };
}
