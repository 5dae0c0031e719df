/*
 * Method info that holds its graph directly and reports that graph's identifier as its only one.
 * MethodInfoRepository.store replaces it with an IndexedSourceMethodInfo, which moves the graph
 * into the graphs repository.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;

public class InMemorySourceMethodInfo extends SourceMethodInfo {
  
  private final IMethodCfg _cfg;
  
  private static final long serialVersionUID = 1L;
  
  public InMemorySourceMethodInfo(IMethodCfg cfg) {
    _cfg = cfg;
  }
  
  public ICfgIdentifier[] getCfgIdentifiers() {
    return new ICfgIdentifier[] {_cfg.getIdentifier()};
  }
  
  public IMethodCfg getCfg() {
    return _cfg;
  }
  
  public int getComplexity() {
    return _cfg.getComplexity();
  }
  
}
