/*
 * Path-building context for backward growth that adds a chain of exception-handling contexts,
 * which takes part in equality and hashing, and a settable depth indicator, which does not.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder.backward;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.AbstractFlowPathContext;
import com.ellelia.flowanalysis.common.core.analyser.FlowPathContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingContext;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;

/**
 * Extends {@link PathBuildingContext} with exception handling context for backward path building.
 *
 */
public final class BackwardPathBuildingContext extends PathBuildingContext {

  public BackwardPathBuildingContext(IPathElement element) {
    // A fresh start has an empty call stack and the root FlowPathContext, with no enclosing
    // finally block.
    this(element, new CallStack(), FlowPathContext.INSTANCE);
  }

  public BackwardPathBuildingContext(IPathElement currentElement, CallStack fromCallStack, AbstractFlowPathContext ehContext) {
    super(currentElement, fromCallStack);
    _ehContext = ehContext;
  }
  
  public AbstractFlowPathContext getEHContext(){
    return _ehContext;
  }
  
  @Override
  public boolean equals(Object o) {
    // The context chain is compared with equals, so FinallyContext chains match by content and not
    // by identity.
    return super.equals(o) && _ehContext.equals(((BackwardPathBuildingContext)o)._ehContext);  
  }
  
  @Override
  public int hashCode() {
    int hash = super.hashCode();
    hash ^= _ehContext.hashCode();
    return hash;
  }
  
  private final AbstractFlowPathContext _ehContext;
  
  /**
   * This value is left out of equals and hashCode, so contexts that differ only here compare
   * equal.
   */
  private int _depthIndicatorValue = 0;
  
  public int getDepthIndicator() {
    return _depthIndicatorValue;
  }
  
  public void setDepthIndicator(int depthIndicator) {
    _depthIndicatorValue = depthIndicator;
  }  


}
