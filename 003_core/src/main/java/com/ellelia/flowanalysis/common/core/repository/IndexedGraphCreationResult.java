/*
 * Successful graph-creation result that keeps only the method and its graph identifier. getGraph
 * looks the graph up in the incremental manager's graphs repository on each call. The graph is
 * therefore not held here and must still be in that repository when it is asked for.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.result.AbstractSuccessGraphCreationResult;
import com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public class IndexedGraphCreationResult extends AbstractSuccessGraphCreationResult {
  
  private IModelMethod _method;
  private ICfgIdentifier _identifier;
  
  private static final long serialVersionUID = 1L;
  
  public IndexedGraphCreationResult(IModelMethod method, ICfgIdentifier identifier) {
    _method = method;
    _identifier = identifier;
  }
  
  public IMethodCfg getGraph() {
    return IncrementalAnalysisManager.getInstance().getGraphsRepository().retrieve(_identifier);
  }
  
  public IModelMethod getMethod() {
    return _method;
  }
  
  /**
   * @return Graph identifier.
   */
  public ICfgIdentifier getGraphIdentifier() {
    return _identifier;
  }
  
}
