package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;

/**
 * Default {@link FinallyContext} for normal exits from guarded block.
 *
 */
public class NormalFinallyContext extends FinallyContext {

  /* (non-Javadoc)
   * @see com.ellelia.flowanalysis.common.core.analyser.FinallyContext#FinallyContext(com.ellelia.flowanalysis.common.core.analyser.AbstractFlowPathContext, com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock)
   */
  public NormalFinallyContext(AbstractFlowPathContext previousContext, IFinallyBlock finallyBlock) {
    // Used for exits that fall through the end of the guarded block.
    super(previousContext, finallyBlock);
  }

}
