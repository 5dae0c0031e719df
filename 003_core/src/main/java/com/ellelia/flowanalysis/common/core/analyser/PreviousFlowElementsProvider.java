/*
 * Elements provider that grows a flow path backward. It reports BACKWARD growth, creates a
 * PreviousFlowElementsBuilder for each path, uses the backward simulation direction, and puts each
 * new context at the front of the path.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.backward.BackwardPathBuildingContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SimulationDirection;

/**
 * An {@link AbstractElementsProvider} returning previous flow elements.
 *
 */
public class PreviousFlowElementsProvider extends AbstractElementsProvider {
  
  public PreviousFlowElementsProvider(PathBuildingEnvironment environment) {
    super(environment);
  }
  
  @Override
  public PathGrowthEvent.Type getGrowthType() {
    return PathGrowthEvent.Type.BACKWARD;
  }

  @Override
  public FollowingElementsBuilder getFollowingElementsBuilder(FlowPath path) {
    return new PreviousFlowElementsBuilder(getPathBuildingEnvironment(), path);
  }

  /* (non-Javadoc)
   * @see com.ellelia.flowanalysis.common.core.analyser.AbstractElementsProvider#add0(com.ellelia.flowanalysis.common.core.analyser.FlowPath, com.ellelia.flowanalysis.common.core.analyser.PathBuildingContext)
   */
  @Override
  public void add0(FlowPath path, PathBuildingContext context) {
    // Contexts go at the front because backward growth reaches earlier elements. The cast needs
    // callers to pass a BackwardPathBuildingContext and throws ClassCastException otherwise.
    path.addFirst((BackwardPathBuildingContext)context);
  }

  @Override
  protected SimulationDirection getSimulationDirection() {
    return BackwardSimulationDirection.INSTANCE;
  }
  
}
