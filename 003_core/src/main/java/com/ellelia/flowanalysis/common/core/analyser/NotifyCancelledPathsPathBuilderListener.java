/*
 * Records whether any path in the current build ended abnormally: a finished path with an
 * indicator other than NO_FOLLOWING_ELEMENTS, a path cancelled with any status but FINISH or
 * CANCEL_PATH_SLICES, or a cancellation of the whole building. The flag is cleared when a build
 * starts or on request.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import java.util.List;

public class NotifyCancelledPathsPathBuilderListener extends PathBuilderListener {
  
  private boolean _bAnyPathCancelled = false;
  
  @Override
  public void builderStarted() {
    _bAnyPathCancelled = false;
  }
  
  @Override
  public void builderStarted(FlowPath flowPath) {
    _bAnyPathCancelled = false;
  }

  
  public boolean isAnyPathCancelled() {
    return _bAnyPathCancelled;
  }
  
  public void resetAnyPathCancelled() {
    _bAnyPathCancelled = false;
  }
  
  @Override
  public void pathFinished(FinishedFlowPath flowPath) {
    // A null indicator does not count as a cancellation.
    if( flowPath.getFinishingIndicator() != null && flowPath.getFinishingIndicator() != FollowingElementsBuilder.FinishedPathIndicator.NO_FOLLOWING_ELEMENTS ) {
      _bAnyPathCancelled = true;
    }
  }
  
  @Override
  public void pathCancelled(FlowPath flowPath, IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus) {    
    if( cancellingStatus != PathBuildingInstruction.FINISH && cancellingStatus != PathBuildingInstruction.CANCEL_PATH_SLICES ) {
      _bAnyPathCancelled = true;
    }
  }
  

  @Override
  public void pathBuildingCancelled(
      IPathGrowthListener cancellingValidator, 
      PathBuildingInstruction cancellingStatus,
      List<FlowPath> cancelledPaths) {
    _bAnyPathCancelled = true;
  }
}
