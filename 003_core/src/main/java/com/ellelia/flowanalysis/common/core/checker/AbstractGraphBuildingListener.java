/*
 * Listener with empty callbacks for graph building, so subclasses override only the events they
 * need.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;

public class AbstractGraphBuildingListener implements IGraphBuildingListener {

  public void onGraphsBuildStart() {
  }

  public void onGraphBuildSuccess(IGraphCreationResult graph, String sFile) {
  }

  public void onGraphBuildFailed(IGraphCreationResult graph) {
  }

  public void onGraphsBuildEnd() {
  }

}
