package com.ellelia.flowanalysis.common.core.analyser;

import java.util.List;

/**
 * Class for aggregating empty path builder listener. Usable for inheritance.
 */
public abstract class PathBuilderListener implements IPathBuilderListener {

    /**
     * {@inheritDoc}
     */
    public void builderStarted() {
        // empty
    }

    /**
     * {@inheritDoc}
     */
    public void builderStarted(FlowPath startingPath) {
        // empty
    }

    /**
     * {@inheritDoc}
     */
    public void builderFinished() {
        // empty
    }

    /**
     * {@inheritDoc}
     */
    public void pathCancelled(FlowPath path, IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus) {
        // empty
    }

    /**
     * {@inheritDoc}
     */
    public void pathFinished(FinishedFlowPath path) {
        // empty
    }

    /**
     * {@inheritDoc}
     */
    public void pathBuildingCancelled(IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths) {
        // empty
    }

}
