package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;

import java.io.Serializable;

/**
 * Immutable identifier of an Exception Block. Should be used instead of IExceptionBlock references
 * in data serialization process. This identification works as long as the graph linking Control
 * Flow Element - IExceptionBlock is not broken.
 */
public final class ExceptionBlockIdentifier implements Serializable {

  private static final long serialVersionUID = 1L;

  private final CfeIdentifier<IControlFlowElement> _leaderId;
  private final int _blockLevel;

  /**
   * Creates an immutable identifier of an Exception Block
   * 
   * @param exceptionBlock - exception block to identify
   */
  public ExceptionBlockIdentifier(IExceptionBlock exceptionBlock) {
    // The leader anchors the identifier; a block without one cannot be located again.
    IControlFlowElement leader = exceptionBlock.getLeader();
    if (leader == null) {
      throw new IllegalArgumentException("Cannot construct ExeptionBlockIdentifier for empty exception block");
    }

    _leaderId = CfeIdentifier.get( leader );
    // The level counts outward from the leader's innermost block; for example, 0 means the
    // leader's direct containing block and 2 means two blocks further out.
    _blockLevel = getExceptionBlockLevel( leader, exceptionBlock );
  }

  /**
   * Gets exception block for given identifier.
   * 
   * @param context - aggregated graphs repository
   * @return exception block.
   */
  public IExceptionBlock getExceptionBlock(IAggregatedGraphsRepository context) {
    IControlFlowElement leader = _leaderId.getCfe( context );
    IExceptionBlock block = leader.getContainingBlock();
    // Rebuilding depends on the same nesting as at construction; a shallower chain throws
    // NullPointerException.
    for (int i = 0; i < _blockLevel; ++i) {
      block = block.getContainingBlock();
    }
    return block;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ExceptionBlockIdentifier)) {
      return false;
    }
    ExceptionBlockIdentifier other = (ExceptionBlockIdentifier)obj;

    return _leaderId.equals( other._leaderId ) && _blockLevel == other._blockLevel;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // The multiplication happens before the XOR; for example, leader hash 2 and level 1 gives 62 ^
    // 1 = 63.
    return 31 * _leaderId.hashCode() ^ _blockLevel;
  }

  private static int getExceptionBlockLevel(IControlFlowElement leader, IExceptionBlock block) {
    int i = 0;
    IExceptionBlock tmp = leader.getContainingBlock();
    while (tmp != null) {
      // Uses block equals, so an equal but distinct block at a shallower level is chosen first.
      if (block.equals( tmp )) {
        return i;
      }
      ++i;
      tmp = tmp.getContainingBlock();
    }
    // The given block must enclose its own leader; otherwise no level exists.
    throw new IllegalStateException("Exception block leader is not contained in its exception block ");
  }
}
