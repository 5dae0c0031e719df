/*
 * A call site in a compact graph, with flags, the target method's ids in binary and source form,
 * the target object's type id and its containing block id. Calls are comparable, which lets
 * ICompactCfg keep them in a SortedSet.
 */
package com.ellelia.flowanalysis.common.cfg.compact;

public interface ICompactMethodCall extends ICompactControlFlowElement, Comparable<ICompactMethodCall> {
    public long getFlags();
    
    public String getTargetBinaryMethodUniqueId();
    
    public String getTargetSourceMethodUniqueId();
    
    public String getTargetObjectTypeId();
    
    public int getContainingBlockId();
}
