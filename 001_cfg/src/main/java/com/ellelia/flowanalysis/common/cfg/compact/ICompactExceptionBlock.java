/*
 * Describes a try, catch or finally block by its integer id and the id of its containing block. It
 * also gives the ids of its catch blocks, whether it catches everything, and the identifiers of
 * the types it catches.
 */
package com.ellelia.flowanalysis.common.cfg.compact;

import java.util.Set;

public interface ICompactExceptionBlock {
    
    public int getId();
    
    public int getContainingBlockId();
    
    public BlockType getBlockType();
    
    public Set<Integer> getCatchBlocksIds();
    
    public boolean isCatchAll();
    
    public String[] getCaughtTypeIds();
    
    public enum BlockType {
        TRY_BLOCK, CATCH_BLOCK, FINALLY_BLOCK
    }
}
