package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthListener;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

/**
 * Listener to decide whether building path should be continued.
 */
public class ProgressMonitorCancelValidator extends PathGrowthListener {

  /**
   * Constructor.
   * 
   * @param    monitor    the progress monitor.
   */
  public ProgressMonitorCancelValidator( IProgressMonitor monitor )
  {
    _progressMonitor = monitor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PathBuildingInstruction pathGrown( PathGrowthEvent event )
  {

    // The cancel state is read on every growth event, so a cancelled monitor finishes path
    // building at the next growth step.
    return (_progressMonitor.isCanceled()) ? PathBuildingInstruction.FINISH
                                          : PathBuildingInstruction.CONTINUE_PATH;
  }

  /** Progress monitor used to cancel analysis. */
  private final IProgressMonitor _progressMonitor;

}
