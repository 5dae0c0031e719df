package com.ellelia.flowanalysis.common.cfg.id;

import java.io.Serializable;

/** Identifier of a control flow graph */
public interface ICfgIdentifier extends Serializable {
  /** Empty identifier array */
  public static final ICfgIdentifier[] EMPTY = new ICfgIdentifier[0];

  /**
   * Get method identifier
   *
   * @return method identifier
   */
  String getMethodIdentifier();

  /**
   * Get CFG version
   *
   * @return CFG version
   */
  String getVersion();

  /**
   * Get number of elements in the graph
   *
   * @return number of elements
   */
  int getNumOfElements();
}
