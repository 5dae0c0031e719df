/*
 * Base for contexts that stand for a finally block on a path, each linked to the context it was
 * entered from. The constructor walks that chain and requires it to end at the singleton
 * FlowPathContext, whose getPreviousContext returns itself. Equality and hashing compare the
 * finally block together with the whole previous chain, recursively.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.UObject;

import java.util.HashSet;

/**
 * Base class for context representing {@link IFinallyBlock}.
 *
 */
public abstract class FinallyContext extends AbstractFlowPathContext {

  protected FinallyContext(AbstractFlowPathContext previousContext, IFinallyBlock finallyBlock){
    _previousContext = previousContext;
    _finally = finallyBlock;
    StringBuilder sb = new StringBuilder("FinallyContext chain contains unexpected loop: ");
    HashSet<AbstractFlowPathContext> elements = new HashSet<AbstractFlowPathContext>();
    AbstractFlowPathContext ctx = _previousContext;
    // HashSet.add returns false at the first context seen twice, so the walk stops at
    // FlowPathContext.INSTANCE, which links to itself, or at the first repeat in a cycle.
    while (elements.add(ctx)) {
      sb.append(UFormat.format("{0}({1}/{2}), ",
          new Object[]{ ctx.getClass().getSimpleName(), System.identityHashCode(ctx), ctx.hashCode()}));
      ctx = ctx.getPreviousContext();
    }
    // Stopping at any context other than the root means the chain loops; the class names, identity
    // hash codes and hash codes gathered so far are logged before failing.
    if (ctx != FlowPathContext.INSTANCE) {
      Logger.INSTANCE.error(sb.toString());
      throw new IllegalStateException("FinallyContext chain contains unexpected loop!");
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public final AbstractFlowPathContext getPreviousContext() {
    return _previousContext;
  }
  
  public final IFinallyBlock getFinally(){
    return _finally;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    FinallyContext finallyContext = (FinallyContext)obj;
    return UObject.equals(_finally, finallyContext._finally) 
           && _previousContext.equals(finallyContext._previousContext);
  }
  
  @Override
  public int hashCode() {
    // A null finally block contributes 1 instead of calling hashCode on it.
    return 31 * _previousContext.hashCode() + ((_finally == null) ? 1 : _finally.hashCode());
  }
  
  private AbstractFlowPathContext _previousContext = null;
  private IFinallyBlock _finally = null;
  
}
