/*
 * Describes one exception block: its id, the id of the block containing it, its block type, the
 * ids of its catch blocks, whether it catches everything, and the ids of the caught types.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactExceptionBlock;

import java.util.Set;

/**
 * Compact definition of exception block.
 */
public class CompactExceptionBlock implements ICompactExceptionBlock {

  private final int _id;

  private final int _containingBlockId;

  private final BlockType _blockType;

  private final Set<Integer> _catchBlocksIds;

  private final boolean _bIsCatchAll;

  private final String[] _sCaughtTypeIds;

  /**
   * Keeps the catch id set and caught type array by reference, and the getters return them as they
   * are. With no equals or hashCode override, two blocks are equal only if they are the same
   * object.
   */
  public CompactExceptionBlock(int id, int containingBlockId, BlockType blockType,
      Set<Integer> catchBlocksIds, boolean bIsCatchAll, String[] sCaughtTypeIds) {
    _id = id;
    _containingBlockId = containingBlockId;
    _blockType = blockType;
    _catchBlocksIds = catchBlocksIds;
    _bIsCatchAll = bIsCatchAll;
    _sCaughtTypeIds = sCaughtTypeIds;
  }

  public int getId() {
    return _id;
  }

  public int getContainingBlockId() {
    return _containingBlockId;
  }

  public BlockType getBlockType() {
    return _blockType;
  }

  public Set<Integer> getCatchBlocksIds() {
    return _catchBlocksIds;
  }

  public boolean isCatchAll() {
    return _bIsCatchAll;
  }

  public String[] getCaughtTypeIds() {
    return _sCaughtTypeIds;
  }

}
