/*
 * Keeps three lists (builder listeners, validators and growth listeners) and decides whether a
 * path may keep growing. shouldProcessFurther asks validators first, then growth listeners, and
 * stops at the first cancelling answer. That answer is reported to builder listeners as either a
 * whole-building cancel or a single-path cancel. Subclasses drive building through the protected
 * notify methods and the path continuator given at construction.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for path builders; keeps the listeners and validators notified while paths grow.
 *
 */
public abstract class AbstractPathBuilder {

  protected AbstractPathBuilder(IPathContinuator pathContinuator) {
    _pathContinuator = pathContinuator;
  }

  public final List<IPathBuilderListener> getPathBuilderListeners() {
    return _pathBuilderListeners;
  }

  public void addPathValidator(IPathGrowthListener validator) {
    // A validator is kept only when its own isNotNull() reports true.
    if(validator.isNotNull()) {
      _pathValidators.add(validator);
    }
  }

  public void addPathBuilderListener(IPathBuilderListener listener) {
    _pathBuilderListeners.add(listener);
  }

  public void removePathBuilderListener(IPathBuilderListener listener) {
    _pathBuilderListeners.remove(listener);
  }

  public void addPathGrowthListener(IPathGrowthListener listener) {
    if(listener != null) {
      _pathGrowthListeners.add(listener);
    }
  }

  public void removePathGrowthListener(IPathGrowthListener listener) {
    if(listener != null) {
      _pathGrowthListeners.remove(listener);
    }
  }

  public final IPathContinuator getPathContinuator() {
    return _pathContinuator;
  }

  protected final void notifyBuilderStarted() {
    _pathBuilderListeners.forEach(listener -> listener.builderStarted());
  }

  protected void notifyBuilderStarted(FlowPath startingPath) {
    _pathBuilderListeners.forEach(listener -> listener.builderStarted(startingPath));
  }

  protected final void notifyBuilderFinished() {
    _pathBuilderListeners.forEach(listener -> listener.builderFinished());
  }

  protected final void
      notifyPathBuildingCancelled(IPathGrowthListener validator, PathBuildingInstruction status, List<FlowPath> cancelledPaths) {
    _pathBuilderListeners.forEach(listener -> listener.pathBuildingCancelled(validator, status, cancelledPaths));
  }

  protected final void notifyPathFinished(FlowPath path, FollowingElementsBuilder.FinishedPathIndicator finishedPathIndicator) {
    FinishedFlowPath finishedPath = new FinishedFlowPath(path, finishedPathIndicator);
    _pathBuilderListeners.forEach(listener -> listener.pathFinished(finishedPath));
  }

  protected final void notifyPathCancelled(FlowPath path, IPathGrowthListener validator, PathBuildingInstruction status) {
    _pathBuilderListeners.forEach(listener -> listener.pathCancelled(path, validator, status));
  }

  public final PathBuildingInstruction shouldProcessFurther(FlowPath path, boolean exitedToUnknownCallPoint) {
    PathGrowthEvent pathGrowthEvent = new PathGrowthEvent(path, exitedToUnknownCallPoint);
    PathBuildingInstruction result = checkPathValid(pathGrowthEvent);
    // Growth listeners are not consulted once a validator cancels; the validator's instruction is
    // returned unchanged.
    if(result.isCancelingInstruction()) {
      return result;
    }

    for(IPathGrowthListener growthListener : _pathGrowthListeners) {
      PathBuildingInstruction res = growthListener.pathGrown(pathGrowthEvent);
      if(checkCancelPath(path, growthListener, res)) {
        return res;
      }
      // Non-cancelling answers other than CONTINUE_PATH overwrite the result, so the last one
      // wins. For example, if listener A returns such an instruction and a later listener B
      // returns CONTINUE_PATH, A's instruction is returned.
      if(!PathBuildingInstruction.CONTINUE_PATH.equals(res)) {
        result = res;
      }
    }
    return result;
  }

  public final void exceptionCaughtDuringFollowingElementsComputation(FlowPath path) {
    // Each growth listener, but no validator, is named in its own pathCancelled notification with
    // CANCEL_PATH_CAUGHT_EXCEPTION, so builder listeners receive one notification per growth
    // listener.
    _pathGrowthListeners.forEach(growthListener -> notifyPathCancelled(path, growthListener, PathBuildingInstruction.CANCEL_PATH_CAUGHT_EXCEPTION));
  }

  private PathBuildingInstruction checkPathValid(PathGrowthEvent event) {
    for(IPathGrowthListener validator : _pathValidators) {
      PathBuildingInstruction instruction = validator.pathGrown(event);
      if(checkCancelPath(event.getPath(), validator, instruction)) {
        return instruction;

      }
    }
    return PathBuildingInstruction.CONTINUE_PATH;
  }

  private boolean checkCancelPath(FlowPath path, IPathGrowthListener listener, PathBuildingInstruction res) {
    // A building cancel is tested first and reported as pathBuildingCancelled with a one-element
    // list holding this path. Only otherwise is a path cancel reported through pathCancelled, and
    // both cases tell the caller to stop.
    if(res.isBuildingCancelingInstruction()) {
      List<FlowPath> list = new ArrayList<FlowPath>();
      list.add(path);
      notifyPathBuildingCancelled(listener, res, list);
      return true;
    }
    if(res.isCancelingInstruction()) {
      notifyPathCancelled(path, listener, res);
      return true;
    }
    return false;
  }

  private final List<IPathBuilderListener> _pathBuilderListeners = new ArrayList<IPathBuilderListener>();
  private final List<IPathGrowthListener> _pathValidators = new ArrayList<IPathGrowthListener>();
  private final List<IPathGrowthListener> _pathGrowthListeners = new ArrayList<IPathGrowthListener>();
  private final IPathContinuator _pathContinuator;

}
