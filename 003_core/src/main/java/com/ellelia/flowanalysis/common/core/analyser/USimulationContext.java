package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;

/**
 * Utility class for preparing simulation contexts of paths.
 */
public final class USimulationContext {

  private USimulationContext() {}

  /**
   * Prepares the simulation context of a given path, starting from its first element.
   *
   * @param path Path to be simulated.
   */
  public static void prepareForSimulation(FlowPath path) {
    // The context is prepared from the path's first element, so the path must already hold at
    // least one element.
    IPathElement firstAddedElement = path.getFirstElementPointer().getPathElement();
    path.getSimulationContext().prepareForSimulation(firstAddedElement);
  }

}
