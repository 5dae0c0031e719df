package com.ellelia.flowanalysis.common.cfg.iterator;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.iterator.direction.ICfeIterationDirection;
import com.ellelia.flowanalysis.common.cfg.scales.HeavyCallsCfeScales;
import com.ellelia.flowanalysis.common.cfg.scales.ICfeScales;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Special {@link FlowGraphIterator iterator} suitable for computing shortest path between two given
 * points, where path weight is sum of its elements weights.
 *
 * @see ICfeScales
 */
public final class CfgShortestWeightPathFinder extends FlowGraphIterator {

  /** Heavy calls scales created with weight 4 */
  public static final ICfeScales SCALES_HEAVY_CALLS = new HeavyCallsCfeScales(4);

  /**
   * Maps each element to its weight, which is added to the path distance.
   */
  private final ICfeScales _scales;
  /**
   * Distance of the element fetched most recently; new neighbours are measured from it.
   */
  private int _currentDistance = 0;

  protected CfgShortestWeightPathFinder(
      ICfeIterationDirection iterationDirection, ICfeScales scales) {
    super(iterationDirection);
    _scales = scales;
  }

  /**
   * Returns weighted distance of the flow element from the starting elements of the iteration
   *
   * @param element flow element
   * @return weighted distance of the given element, or Integer.MAX_VALUE if it was not reached
   */
  public int getDistance(IControlFlowElement element) {
    // For this class the map stores distances rather than a visited marker.
    Integer result = _iteratedElementsMap.get(element);
    return result == null ? Integer.MAX_VALUE : result;
  }

  @Override
  protected void enqueueFirst(IControlFlowElement cfe) {
    // The queue order does not matter because fetch picks the minimum, so first and last enqueues
    // behave the same.
    enqueueLast(cfe);
  }

  @Override
  protected void enqueueLast(IControlFlowElement cfe) {
    // Example: current distance 3 and element weight 4 give 7.
    final int newDistance = _currentDistance + _scales.getWeight(cfe);
    final Integer previous = _iteratedElementsMap.get(cfe);
    // Only new elements enter the queue. A known element just gets its distance lowered, or is
    // ignored when the new path is not shorter.
    if (previous == null) {
      _queue.add(cfe);
    } else if (previous <= newDistance) {
      return;
    }
    _iteratedElementsMap.put(cfe, newDistance);
  }

  /**
   * Dijkstra-style selection: a linear scan picks the queued element with the least distance, so
   * each fetch costs O(queue size).
   */
  @Override
  protected IControlFlowElement fetchFromQueue() {
    IControlFlowElement currentElement = null;
    int bestDistance = Integer.MAX_VALUE;
    for (IControlFlowElement element : _queue) {
      final int distance = _iteratedElementsMap.get(element);
      // The strict comparison keeps the earliest queued element on ties.
      if (bestDistance > distance) {
        bestDistance = distance;
        currentElement = element;
      }
    }
    // The queue was empty.
    if (currentElement == null) {
      throw new NoSuchElementException();
    }
    // Must be set before the caller enqueues neighbours, since enqueueLast reads it.
    _currentDistance = bestDistance;
    _queue.remove(currentElement);
    return currentElement;
  }

  private static final PerformanceMeter _GET_SHORTEST_DISTANCE_PROVIDER =
      UProfiler.getMeter("CfgShortestWeightPathFinder.getShortestDistanceProvider");

  /**
   * Computes shortest weighted distance from the graph starting elements to every graph element in
   * the given direction.
   *
   * @param cfg control flow graph
   * @param iterationDirection iteration direction for searching for shortest distance
   * @param scales scales used for weighted computations
   * @return finder that has traversed every reachable element in cfg, weighted using given scales
   */
  public static CfgShortestWeightPathFinder getShortestDistanceProvider(
      ICfg cfg, ICfeIterationDirection iterationDirection, ICfeScales scales) {
    _GET_SHORTEST_DISTANCE_PROVIDER.start();
    try {
      final CfgShortestWeightPathFinder result =
          new CfgShortestWeightPathFinder(iterationDirection, scales);
      result.initialize(cfg);
      // Draining the iterator fills in the final distances of every reachable element.
      while (result.hasNext()) {
        result.next();
      }
      return result;
    } finally {
      _GET_SHORTEST_DISTANCE_PROVIDER.stop();
    }
  }
}
