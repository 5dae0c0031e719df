/*
 * Finally context for leaving a guarded block by a jump such as return, break or continue; it also
 * records the element the jump targets, which takes part in equality and hashing.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;

/**
 * Default {@link FinallyContext} for reasonable exits (return, break, continue) from guarded block.
 *
 */
public class BreakingFinallyContext extends FinallyContext {

  /* (non-Javadoc)
   * @see com.ellelia.flowanalysis.common.core.analyser.FinallyContext#FinallyContext(com.ellelia.flowanalysis.common.core.analyser.AbstractFlowPathContext, com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock)
   */
  public BreakingFinallyContext(IControlFlowElement target, AbstractFlowPathContext previousContext, IFinallyBlock finallyBlock) {
    super(previousContext, finallyBlock);
    _target = target;
  }


  /**
   * 
   * @return target of a breaking statement.
   */
  public final IControlFlowElement getTargetElement() {
    return _target;
  }

  @Override
  public boolean equals(Object obj) {
    // The cast is reached only when super.equals is true, and super.equals requires both objects
    // to have the same class, so the cast cannot fail; contexts then match only if their finally
    // chains and their jump targets are equal.
    return super.equals(obj) && _target.equals(((BreakingFinallyContext)obj)._target);
  }
  
  @Override
  public int hashCode() {
    return _target.hashCode() ^ super.hashCode();
  }
  
  private final IControlFlowElement _target;

}
