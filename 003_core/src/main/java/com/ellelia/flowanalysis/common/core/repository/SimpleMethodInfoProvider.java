/*
 * Turns a model method into method information by asking the CFG factory for a graph creation
 * result and mapping that result to an info object. getMethodInfo catches graph creation failures
 * and wraps them in an exception result, so success and failure both go through the static
 * createMethodInfo. That method prefers a graph, then logs the error and returns the exception
 * marker, and otherwise returns the empty marker. getMethodInfo is synchronized, so calls on one
 * provider reach the factory one at a time.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationProblemException;
import com.ellelia.flowanalysis.common.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.flowanalysis.common.cfg.methodinfo.EmptyMethodInfo;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.cfg.result.ExceptionGraphCreationResult;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

/**
 * Provides method information by creating the graph of a method with the CFG factory.
 */
public class SimpleMethodInfoProvider implements IMethodInfoProvider {

  private final IControlFlowGraphBundleFactory _cfgFactory;

  public SimpleMethodInfoProvider(IControlFlowGraphBundleFactory cfgFactory) {
    _cfgFactory = cfgFactory;
  }

  protected final IControlFlowGraphBundleFactory getCfgFactory() {
    return _cfgFactory;
  }

  @Override
  public synchronized IMethodInfo getMethodInfo(IModelMethod iModelMethod) {
    // Holds either the factory's result or the wrapped failure, and is cast to
    // IGraphCreationResult before use.
    Object graphCreationResult;
    try {
      graphCreationResult = _cfgFactory.create(iModelMethod, null);
    } catch(GraphCreationException e) {
      // A failed creation becomes a result carrying the exception, so createMethodInfo logs it and
      // returns EXCEPTION instead of the error propagating to the caller.
      graphCreationResult = new ExceptionGraphCreationResult(new GraphCreationProblemException(iModelMethod, e.getMessage(), e));
    }

    if (graphCreationResult != null) {
      return createMethodInfo((IGraphCreationResult) graphCreationResult);
    }
    // Reached only when the factory returns null.
    return EmptyMethodInfo.EMPTY;
  }

  /**
   * Default implementation does nothing.
   */
  @Override
  public Object getModelProperty(IModelMethod iModelMethod, Object propertyKey) {
    return null; //do nothing
  }

  /**
   * A graph wins even if the result also carries an exception; a result with neither maps to EMPTY
   * without logging.
   */
  public static IMethodInfo createMethodInfo(IGraphCreationResult graphCreationResult) {
    IMethodCfg cfg = graphCreationResult.getGraph();
    if (cfg != null) {
      return new InMemorySourceMethodInfo(cfg);
    }

    Exception ex = graphCreationResult.getException();
    if (ex != null) {
      Logger.INSTANCE.warn(UFormat.format("Error creating graph for method: {0}", graphCreationResult.getMethod()), ex);
      return EmptyMethodInfo.EXCEPTION;
    }
    return EmptyMethodInfo.EMPTY;
  }

}
