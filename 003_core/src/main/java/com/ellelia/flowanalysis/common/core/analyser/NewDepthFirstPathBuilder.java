/*
 * Builds paths depth-first from one starting path, keeping waiting paths in stacks keyed by a
 * penalty in a sorted map. Each round pops one path from the lowest-keyed stack, asks the path
 * continuator for its successors and pushes the accepted ones. A path with no successors is
 * reported as finished or failed. Building stops when all stacks are empty, the monitor is
 * cancelled or a validator cancels the whole building. Paths cut by the count limit are reported
 * together at the end.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.core.analyser.loops.ULoops;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.ExtendedPathsIterator;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.PathsNumberValidator;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Class creating paths in DFS mode. The technology-dependent part of the
 * computation is implemented in the {@link IPathContinuator}.
 */
@SuppressWarnings({ "unchecked", "serial", "rawtypes" })
public class NewDepthFirstPathBuilder extends ReusablePathBuilder {

  // Limit on waiting paths; it starts at the maximum paths count and drops by one for each path
  // that ends, so finished paths use up the same budget.
  private int _maxStackSize = 0;

  /**
   * Creates new path builder.
   *
   * @param pathContinuator strategy to be used to compute the paths
   *        following a path to a new path element.
   */
  public NewDepthFirstPathBuilder( IPathContinuator pathContinuator ) {
    super(pathContinuator);
  }

  @Override
  protected void buildPaths0(FlowPath startingPath, IProgressMonitor progressMonitor) {
    _maxStackSize = getMaxPathsCount();

    PathBuildingInstruction instruction = shouldProcessFurther(startingPath, false);

    Map<Integer, Stack<FlowPath>> mapOfStacks = new TreeMap<Integer, Stack<FlowPath>>();

    Stack<FlowPath> paths = new Stack<FlowPath>();
    instruction.apply(paths, startingPath);

    mapOfStacks.put(0, paths);

    List<FlowPath> countCancelledPaths = new ArrayList<FlowPath>();
    // When a path is cut while S paths wait, this becomes S-1, and no further cuts are recorded
    // while the total stays at S or more. Each round pops one path, so the total falls by at most
    // one per round and reaches S-1 exactly, which resets it.
    int addingCountCancelTurnOn = Integer.MAX_VALUE;

    while (!mapOfStacks.isEmpty()) {
      int countCancelledPathsSize = countCancelledPaths.size();
      int stackSize = mapOfStacks.values().stream().mapToInt(s -> s.size()).sum();

      // checking paths does not break the limit
      if (addingCountCancelTurnOn == stackSize) {
        addingCountCancelTurnOn = Integer.MAX_VALUE;
      }
      mapOfStacks = growPaths(mapOfStacks, progressMonitor, stackSize < addingCountCancelTurnOn ? countCancelledPaths : null);
      if (countCancelledPaths.size() > countCancelledPathsSize) {
        addingCountCancelTurnOn = stackSize - 1;
      }

      if( progressMonitor.isCanceled() ) {
        return;
      }
      // removing empty stacks
      mapOfStacks.entrySet().removeIf(kv -> kv.getValue().size() == 0);
    }
    // Paths cut by the count limit are reported in one notification after the stacks are drained.
    if (countCancelledPaths.size() > 0) {
      notifyPathBuildingCancelled(PathsNumberValidator.getInstance(), PathBuildingInstruction.CANCEL_PATH_BUILDING_COUNT, countCancelledPaths);
    }
  }

  private Map<Integer, Stack<FlowPath>> growPaths(Map<Integer, Stack<FlowPath>> mapOfStacks, IProgressMonitor progressMonitor, List<FlowPath> countCancelledPaths) {
    int stackSize = mapOfStacks.values().stream().mapToInt(s -> s.size()).sum();

    IPathContinuator pathContinuator = getPathContinuator();

    // The first TreeMap entry has the lowest key, so paths that re-enter loops less often are
    // grown first.
    Stack<FlowPath> paths = mapOfStacks.entrySet().iterator().next().getValue();
    int actVal = mapOfStacks.entrySet().iterator().next().getKey();

    FlowPath path = paths.pop();

    FollowingElementsBuilder followingElementsBuilder = pathContinuator.getFollowingElementsBuilder(path);
    Collection<PathBuildingContext> followingElements = followingElementsBuilder.getFollowingFlowElements();
    // With no successors the path ends here, either because computing them failed or because it is
    // complete.
    if (followingElements.isEmpty()) {
      if (followingElementsBuilder.wasExceptionCaught()) {
        exceptionCaughtDuringFollowingElementsComputation(path);
      } else {
        notifyPathFinished(path, followingElementsBuilder.getFinishedPathIndicator());
      }
      // _maxStackSize may be over the limit, a path just got finished!
      --_maxStackSize;
      return mapOfStacks;
    }
    ExtendedPathsIterator extendedPathsIterator = new ExtendedPathsIterator(path, followingElements, pathContinuator);

    List<FlowPath> resultForOnePath = new ArrayList<FlowPath>();
    do {
      if( progressMonitor.isCanceled() ) {
        // all partial results are dropped
        return mapOfStacks;
      }

      // The total is counted before the pop, so it includes this path. Example: with a limit of 10
      // and 8 counted, two successors fill the budget; the rest are skipped and the path is
      // recorded as cut when a list is passed.
      if (stackSize + resultForOnePath.size() == _maxStackSize) {
        if (countCancelledPaths != null) {
          countCancelledPaths.add(path);
        }
        break;
      }

      FlowPath newPath = extendedPathsIterator.next();

      PathBuildingInstruction res = shouldProcessFurther( newPath, followingElementsBuilder.exitedToUnknownCallPoints() );
      // Returning an empty map makes the loop in buildPaths0 stop, ending the whole building.
      if( res.isBuildingCancelingInstruction() ) {
        // all partial results are dropped.
        return new TreeMap<Integer, Stack<FlowPath>>();
      }
      res.apply(resultForOnePath, newPath);

    } while (extendedPathsIterator.hasNext());

    // No successor was kept, so the path ends like a finished one and frees one unit of the limit.
    if (resultForOnePath.size() == 0) {
      // limit may be over, a path just got finished / cancelled!
      --_maxStackSize;
      return mapOfStacks;
    }

    // Reversing means the first successor is pushed last and popped first, so depth-first order
    // follows the continuator's order.
    Collections.reverse(resultForOnePath);

    for (FlowPath addedPath : resultForOnePath) {
      int val = actVal;

      IFlowPathElementPointer last = addedPath.getLastElementPointer();
      IFlowPathElementPointer prev = last.getPrevious();
      IControlFlowElement prevCfe = prev.getPathElement().getCfgElement();
      // A step from a loop-branch condition into its then element re-enters the loop body; after
      // more than one done iteration the path's key grows by NEXT_LOOP_ENTER_PENALTY, so key 0
      // becomes 10 and the path waits behind unpenalised ones.
      if (prevCfe instanceof IIfStatement && UCfeFlags.testFlag(prevCfe, UCfeFlags.LOOP_BRANCH)) {
        IIfStatement ifStatement = (IIfStatement) prevCfe;
        if (last.getPathElement().getCfgElement().equals(ifStatement.getThenFlowElement())) {
          // the path enters the loop body again
          int alreadyDoneIterations = ULoops.getAlreadyDoneIterations(addedPath.getSimulationContext(), ifStatement.getLoopDescriptor());
          if (alreadyDoneIterations > 1) {
            val += NEXT_LOOP_ENTER_PENALTY;
          }
        }
      }
      Stack<FlowPath> stackToAddPath = mapOfStacks.get(val);
      if (stackToAddPath == null) {
        stackToAddPath = new Stack<FlowPath>();
        mapOfStacks.put(val, stackToAddPath);
      }
      stackToAddPath.add(addedPath);
    }
    return mapOfStacks;
  }

  private static final int NEXT_LOOP_ENTER_PENALTY = 10;
}
