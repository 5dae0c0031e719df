package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.slice.SimulationStateSlice;

/**
 * Builds the simulation state slices for a path, the path's own state together with its callers'
 * states.
 */
public interface IPathStateFactory {

  /**
   * Returns path's state and it's callers path's states in array.
   * 
   * @param path FlowPath
   * @return Path's state and it's callers path's states in array.
   */
  SimulationStateSlice[] getPathStates( FlowPath path );

}
