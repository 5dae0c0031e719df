package com.ellelia.flowanalysis.common.cfg.id.factory;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;

/**
 * Creates graph identifiers from a graph or from raw data.
 */
public interface ICfgIdentifierFactory {

  /**
   * Creates ICfgIdentifier for given graph
   *
   * @param graph method control flow graph
   * @return identifier for given graph
   */
  ICfgIdentifier create(IMethodCfg graph);

  /**
   * Creates {@link ICfgIdentifier} for given data
   *
   * @param methodIdentifier method identifier
   * @param version Cfg version
   * @param numOfElements number of elements in graph
   * @return identifier with given properties
   */
  ICfgIdentifier create(String methodIdentifier, String version, int numOfElements);
}
