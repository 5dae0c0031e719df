/*
 * Callback taking a method and its current read-write graph, and returning a graph.
 */
package com.ellelia.flowanalysis.common.cfg.building;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public interface ICfgBuildingListener
{
  public IRWCfg graphCompleted(IModelMethod included, IRWCfg currentCfg);
}
