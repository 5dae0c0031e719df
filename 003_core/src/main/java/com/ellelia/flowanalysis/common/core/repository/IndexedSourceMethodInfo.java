/*
 * Method info that refers to its graph by identifier. Built from a graph, it stores the graph in
 * the incremental manager's graphs repository and keeps the identifier returned. Built from an
 * identifier, it stores nothing. getCfg and getComplexity fetch the graph from that repository on
 * every call.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager;

public class IndexedSourceMethodInfo extends SourceMethodInfo {
  
  private final ICfgIdentifier _graphIdentifier;
  
  private static final long serialVersionUID = 1L;
  
  public IndexedSourceMethodInfo(IMethodCfg cfg) {
    _graphIdentifier = IncrementalAnalysisManager.getInstance().getGraphsRepository().store(cfg);
  }
  
  public IndexedSourceMethodInfo(ICfgIdentifier identifier) {
    _graphIdentifier = identifier;
  }
  
  public ICfgIdentifier[] getCfgIdentifiers() {
    return new ICfgIdentifier[] {_graphIdentifier};
  }
  
  public IMethodCfg getCfg() {
    return IncrementalAnalysisManager.getInstance().getGraphsRepository().retrieve(_graphIdentifier);
  }
  
  public int getComplexity() {
    IMethodCfg cfg = getCfg();
    if (cfg == null) {
      return Integer.MAX_VALUE - 1;
    }
    
    return cfg.getComplexity();
  }
  
}
