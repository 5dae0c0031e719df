package com.ellelia.flowanalysis.common.core.analyser;

/**
 * Singleton context without previous context, representing beginning of the guarded block.
 *
 */
public final class FlowPathContext extends AbstractFlowPathContext {
      
  /**
   * @return always {@link #INSTANCE}.
   */
  @Override
  public AbstractFlowPathContext getPreviousContext() {
    // Returning itself marks the end of every context chain; FinallyContext relies on this to
    // detect the chain end.
    return this;
  }

  public static final FlowPathContext INSTANCE = new FlowPathContext();
  
  private FlowPathContext(){
    //empty
  }
  
}
