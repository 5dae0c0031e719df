package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.IPathNumberLimitedPathBuilder;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds paths which can be used to analyse.
 * 
 */
public abstract class ReusablePathBuilder extends AbstractPathBuilder implements IPathNumberLimitedPathBuilder {

  /**
   * Starts unbounded; this class only stores the limit, and whether it is enforced is left to
   * subclasses in buildPaths0.
   */
  private int _maxPathsCount = Integer.MAX_VALUE;

  protected ReusablePathBuilder(IPathContinuator pathContinuator) {
    super(pathContinuator);
  }

  /**
   * {@inheritDoc}
   */
  public final int getMaxPathsCount() {
    return _maxPathsCount;
  }

  /**
   * {@inheritDoc}
   */
  public final void setMaxPathsCount(int maxPathsCount) {
    _maxPathsCount = maxPathsCount;
  }

  /**
   * {@inheritDoc}
   */
  public FlowPath createStartingPath(IControlFlowElement startingElement) {
    return getPathContinuator().createStartingPath(startingElement);
  }

  /**
   * {@inheritDoc}
   */
  public void setMethodAnalysisGuide(IMethodAnalysisGuide methodAnalysisGuide) {
    getPathContinuator().setMethodAnalysisGuide(methodAnalysisGuide);
  }

  /**
   * {@inheritDoc}
   */
  public void buildPaths(IControlFlowElement startingElement, IProgressMonitor progressMonitor) {
    buildPaths(getPathContinuator().createStartingPath(startingElement), progressMonitor);
  }

  /**
   * {@inheritDoc}
   */
  public void buildPaths(FlowPath startingPath, IProgressMonitor progressMonitor) {
    // Works on a clone so that extending the path during building never alters the caller's
    // starting path.
    startingPath = startingPath.clone();

    // Listeners get the plain start first and then the one carrying the cloned starting path.
    notifyBuilderStarted();
    notifyBuilderStarted(startingPath);

    try {
      buildPaths0(startingPath, progressMonitor);
    } finally {
      notifyBuilderFinished();
    }
  }

  /**
   * Internal implementation of the {@link #buildPaths(FlowPath, IProgressMonitor)}.
   * 
   * @param startingPath
   *          the path to start with
   * @param progressMonitor
   *          the progress monitor for cancellation checking and progress reporting
   */
  protected abstract void buildPaths0(FlowPath startingPath, IProgressMonitor progressMonitor);

  /**
   * Combines given paths set.
   * 
   * @param pathsSets
   *          paths to be combined
   * @return resulting list of paths
   */
  protected List<FlowPath> combine(List<List<FlowPath>> pathsSets) {
    // Interleaves the lists round-robin: for [[a1,a2],[b1]] the result is [a1,b1,a2]. The input
    // lists are emptied and removed from pathsSets as a side effect.
    List<FlowPath> resultSet = new ArrayList<FlowPath>();
    while (!pathsSets.isEmpty()) {
      Iterator<List<FlowPath>> iterator = pathsSets.iterator();
      while (iterator.hasNext()) {
        List<FlowPath> innerList = iterator.next();
        // An empty inner list passed in would make remove(0) throw, so every inner list must hold
        // at least one path.
        resultSet.add(innerList.remove(0));
        if (innerList.isEmpty()) {
          iterator.remove();
        }
      }
    }
    return resultSet;
  }
}
