package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.core.analyser.CfgPredecessorsProvider;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPathContinuator;
import com.ellelia.flowanalysis.common.core.analyser.ITimeValidator;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class CheckPointsPathBuilder extends DepthFirstPathBuilder
{

  public CheckPointsPathBuilder( IPathContinuator pathContinuator,
                                 FlowPath startingPath,
                                 IPathAcceptor pathAcceptor,
                                 PathBuildingEnvironment environment,
                                 int maxPathsCount )
  {
    super( pathContinuator, startingPath, pathAcceptor, environment, maxPathsCount );
  }

  /**
   * Checks and updates checkpoints for a newly added path element.
   *
   * @param path path for which check points will be checked and updated.
   */
  public static void adjustCheckPoints( FlowPath path )
  {
    CheckPoints checkPoints = path.getForwardContext().getCheckPoints();
    IPathElement lastCodeElement = path.getLastPathElement();
    // A method entering counts as a checkpoint only when the depth indicator is at least 1; every
    // other element is always checked.
    if ( !(lastCodeElement instanceof MethodEntering) || getDepthIndicator( path ) >= 1 ) {
      checkPoints.visitNextPathElement( lastCodeElement );
    }
  }

  /**
   * Decides what direction shall be expanded a given path.
   * Prunes the following elements so that the path does not leave the method before reaching the next check point.
   *
   * @param path currently analyzed path
   * @param timeValidator object responsible for time validation
   * @return possible following path elements, empty if the path cannot be continued
   */
  @Override
  protected Collection<PathBuildingContext> getFollowingFlowElements( FlowPath path, ITimeValidator timeValidator )
  {
    CheckPoints checkPoints = path.getForwardContext().getCheckPoints();
    // When all checkpoints are visited the path is complete and is not extended further.
    if ( !checkPoints.hasNext() ) {
      return Collections.emptySet();
    }
    Collection<PathBuildingContext> followingFlowElements = super.getFollowingFlowElements( path, timeValidator );
    if ( followingFlowElements.isEmpty() ) {
      return followingFlowElements;
    }
    IPathElement lastCodeElement = path.getLastPathElement();
    if ( lastCodeElement instanceof MethodEntering ) {
      // we are entering a method, we would like to go inside it: no pruning on the possible next path elements
      return followingFlowElements;
    }
    if ( getDepthIndicator( path ) > 0 ) {
      // we are on external path (or in recursion), we would like to go back in MethodCalled: no pruning on the possible next path elements
      return followingFlowElements;
    }
    IPathElement nextCheckPoint = checkPoints.next();
    if ( nextCheckPoint instanceof MethodExit ) {
      // we are going to go outside method, no pruning on the possible next path elements
      return followingFlowElements;
    }
    // at this point we are in MethodCalled and we would like to go outside,
    // so we shall prune next path elements in order to not exit method before visiting first check point.
    // let's start by determine all possible path elements before next checkpoint
    Set<IControlFlowElement> predecessors = _cfgPredecessorsProvider.getPossiblePredecessors( nextCheckPoint.getCfgElement(), timeValidator );
    // then let's remove possible context elements everywhere but in predecessors
    Iterator<PathBuildingContext> iterator = followingFlowElements.iterator();
    while ( iterator.hasNext() ) {
      PathBuildingContext context = iterator.next();
      IPathElement element = context.getElement();
      // Scope ends are kept even when they are not predecessors of the checkpoint.
      if ( element instanceof IScopeEnd ||
           predecessors.contains( element.getCfgElement() ) ) {
        continue;
      }
      iterator.remove();
    }
    return followingFlowElements;
  }

  /**
   * One predecessor provider belongs to each builder instance.
   */
  private final CfgPredecessorsProvider _cfgPredecessorsProvider = new CfgPredecessorsProvider();
}
