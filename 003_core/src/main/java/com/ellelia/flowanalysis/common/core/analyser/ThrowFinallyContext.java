package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.xtest.common.UObject;

/**
 * Context for throwing an exception from guarded block.
 *
 */
public class ThrowFinallyContext extends BreakingFinallyContext {
  
  /**
   * @param exceptionGenerator - the Control Flow Element generating exception.
   * @param aThrownTypes - the java type of exceptions thrown by this context.
   * @param previousContext
   * @param finallyBlock
   */
  public ThrowFinallyContext(IControlFlowElement exceptionGenerator, IModelGeneralType[] aThrownTypes,
      AbstractFlowPathContext previousContext, IFinallyBlock finallyBlock) {
    super(exceptionGenerator, previousContext, finallyBlock);
    // Thrown types take part in equals but not in hashCode, which is allowed because equal objects
    // still hash alike.
    _aThrownTypes = aThrownTypes;
    
  }

  public final IModelGeneralType[] getThrownTypes() {
    return _aThrownTypes;
  }
  
  /**
   * @return true - {@link #isLeadingToThrow()} is true for {@link ThrowFinallyContext}.
   */
  @Override
  public boolean isLeadingToThrow()
  {
    return true;
  }
  
  @Override
  public boolean equals(Object obj) {
    // The cast is safe once super.equals succeeded, since it checks the exact class first.
    return super.equals(obj) ? UObject.equals(_aThrownTypes, ((ThrowFinallyContext)obj)._aThrownTypes) : false;
  }

  private IModelGeneralType[] _aThrownTypes = null;
}
