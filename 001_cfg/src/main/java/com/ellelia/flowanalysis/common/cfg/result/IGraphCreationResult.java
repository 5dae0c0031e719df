package com.ellelia.flowanalysis.common.cfg.result;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.exceptions.LocalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.io.Serializable;

/**
 * A serializable outcome of building one method's CFG. When isSuccessful is false, graph and
 * identifier are null, and the exception may or may not be present.
 */
public interface IGraphCreationResult extends Serializable {

  /** Empty result */
  public static final IGraphCreationResult[] EMPTY = new IGraphCreationResult[0];

  /**
   * @return graph
   */
  public IMethodCfg getGraph();

  /**
   * @return exception or <code>null</code> if successful
   */
  public LocalGraphCreationException getException();

  /**
   * @return method for which graph has been built (possibly CFG built process failed)
   */
  public IModelMethod getMethod();

  /**
   * @return <code>true</code> if graph has been built successfully
   */
  public boolean isSuccessful();

  /**
   * @return graph identifier
   */
  public ICfgIdentifier getGraphIdentifier();

}
