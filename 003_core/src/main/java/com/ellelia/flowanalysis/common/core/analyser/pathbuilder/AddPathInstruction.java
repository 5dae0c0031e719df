/*
 * Splits one flow path into several: the constructor makes one copy of the given path per state
 * transition and applies that transition to the copy's rule state, and apply later adds the copies
 * to the path collection. Each copy either gets a full clone up front or shares the original's
 * simulation state until apply deep-clones it, as chosen by the constructor flag. Once a copy's
 * state is separate, the last transition of its rule state is told through
 * simulationStateUnshared. apply finally lets the original path continue through CONTINUE_PATH.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.rules.IStateTransition;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Instructs path builder to split current path.
 * Usage:
 * new AddPathInstruction(flowPath, new IStateTransition[] {...}, unshareInConstructor)
 */
public class AddPathInstruction extends PathBuildingInstruction
{

  /**
   * The AddPathInstruction class constructor
   *
   * @param path                  - path touching which will be cloned
   * @param aTransitions          - array of transitions to apply for every cloned path
   * @param unshareInConstructor  - if given true cloning in constructor gets instructed
   *                                to clone simulation state with all collections including FlowPaths.
   */
  public AddPathInstruction( FlowPath path, IStateTransition[] aTransitions, boolean unshareInConstructor )
  {
    _originalPath = path;
    _unshareInConstructor = unshareInConstructor;
    _aClonedPaths = new FlowPath[aTransitions.length];
    for ( int i = 0; i < aTransitions.length; i++ ) {
      // A full clone separates the simulation state now; otherwise the copy shares the original's
      // state object, and apply must replace it before the copy is used on its own.
      _aClonedPaths[i] = _unshareInConstructor ? path.clone() : new FlowPath( path, path.getSimulationState() );
      RuleState clonedRuleState = (RuleState)_aClonedPaths[i].getState();
      clonedRuleState.getStateTransitions().applyTransition( aTransitions[i], clonedRuleState );
      if ( _unshareInConstructor ) {
        simulationStateUnshared( clonedRuleState );
      }
    }
  }

  /**
   * Returns array of cloned paths.
   */
  public FlowPath[] getClonedPath()
  {
    return _aClonedPaths;
  }

  public boolean isCancelingInstruction()
  {
    return false;
  }

  public void apply( Collection<FlowPath> paths, FlowPath addedPath )
  {
    for ( FlowPath clonedPath : _aClonedPaths ) {
      RuleState ruleState = (RuleState)clonedPath.getState();
      PathBuildingInstruction instruction = ruleState.getRuleListener().getViolationCheckResult().getPathBuildingInstruction();
      // A violation pointer with no next element marks a one-element violation; such a path still
      // gets its own state below under a cancelling instruction, but it is not added.
      boolean bOneElementViolation = !clonedPath.getViolationBeginningPointer().hasNext();
      boolean bIsCancellingInstruction = instruction.isCancelingInstruction();
      // Under a cancelling instruction, copies with longer violations are dropped before any state
      // is cloned.
      if ( bIsCancellingInstruction && !bOneElementViolation ) {
        continue;
      }
      if ( !_unshareInConstructor ) {
        IdentityHashMap clones = new IdentityHashMap();
        try {
          // The clone is taken from the original path's state, and the identity map records each
          // original object with its clone.
          PathSimulationState clonedSimulationState = UDeepCloning.getClone( clones,
                                                                                                 _originalPath.getSimulationState() );
          clonedPath.setSimulationState( clonedSimulationState );
        } catch ( CloneNotSupportedException e ) {
          // On clone failure the copy keeps the shared state and processing goes on.
          Logger.INSTANCE.warn( e );
        }
        // Maps the copy to itself, so tracked sets that refer to it keep it while their other
        // references are rewritten to the clones.
        clones.put( clonedPath, clonedPath );
        for ( TrackedSet trackedSet : ruleState.getTrackedSetsArrayList() ) {
          trackedSet.replace( clones );
        }
        simulationStateUnshared( ruleState );
      }
      // Cancelled one-element copies had their state separated above but are not kept.
      if ( !bIsCancellingInstruction ) {
        paths.add( clonedPath );
      }
    }
    // The original path's state counts as separate from here on, whether or not any copy was
    // added.
    simulationStateUnshared( (RuleState)_originalPath.getState() );
    PathBuildingInstruction.CONTINUE_PATH.apply( paths, addedPath );
  }

  /**
   * Merges AddPath instructions.
   * @param clonedPaths - paths that were cloned by AddPath instruction that gets merged
   */
  public void mergeClonedPaths( FlowPath[] clonedPaths )
  {
    // The given paths come after the existing copies, and duplicates are not removed.
    List<FlowPath> newFlowPaths = new ArrayList<FlowPath>( Arrays.asList( _aClonedPaths ) );
    newFlowPaths.addAll( Arrays.asList( clonedPaths ) );
    _aClonedPaths = newFlowPaths.toArray( new FlowPath[newFlowPaths.size()] );
  }

  @Override
  public boolean isBuildingCancelingInstruction()
  {
    return false;
  }

  @Override
  public String getDescription()
  {
    return "";
  }

  @Override
  public boolean isLimit()
  {
    return false;
  }

  private static void simulationStateUnshared( RuleState ruleState )
  {
    // Only the most recent transition receives the notification.
    ruleState.getStateTransitions().getLast().simulationStateUnshared( ruleState );
  }

  private final FlowPath      _originalPath;
  private final boolean       _unshareInConstructor;
  private FlowPath[]          _aClonedPaths;
}
