package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

/**
 * An interface for particular region operation in region path compression chain.
 */
public interface IRegionOperation {

  /**
   * Double dispatch: each operation calls the visitor overload for its own concrete class, so a
   * new operation kind needs a new visit method here.
   */
  public abstract void accept(IRegionOperationVisitor visitor);

}
