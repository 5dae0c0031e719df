package com.ellelia.flowanalysis.common.core.analyser;

/**
 * Element of nesting path context chain.
 */
public abstract class AbstractFlowPathContext {

  /**
   * @return previous context in nesting path context chain.
   */
  public abstract AbstractFlowPathContext getPreviousContext();

  /**
   * @return true, if this context will finally cause that exception will be thrown. Default is false.
   */
  public boolean isLeadingToThrow(){
    // Only contexts that end in an exception override this to return true.
    return false;
  }

}
