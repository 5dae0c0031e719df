/*
 * Successful result wrapping a built method CFG; both the method and the graph identifier are read
 * from that graph on every call, not stored separately.
 */
package com.ellelia.flowanalysis.common.cfg.result;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * Object storing information about a graph creation result.
 *
 */
public class SuccessGraphCreationResult extends AbstractSuccessGraphCreationResult {

  private static final long serialVersionUID = 1L;
  private IMethodCfg _graph;

  public SuccessGraphCreationResult(IMethodCfg graph) {
    _graph = graph;
  }

  @Override
  public IMethodCfg getGraph() {
    return _graph;
  }

  @Override
  public IModelMethod getMethod() {
    // A null graph passed to the constructor makes this method and getGraphIdentifier throw
    // NullPointerException.
    return _graph.getMethod();
  }

  @Override
  public ICfgIdentifier getGraphIdentifier() {
    return getGraph().getIdentifier();
  }

}
