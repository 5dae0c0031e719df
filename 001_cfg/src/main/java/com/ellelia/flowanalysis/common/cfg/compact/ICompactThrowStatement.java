/*
 * A throw site, giving the thrown type's identifier and its containing block's id.
 */
package com.ellelia.flowanalysis.common.cfg.compact;

public interface ICompactThrowStatement extends ICompactControlFlowElement {
    
    public String getThrownTypeId();
    
    public int getContainingBlockId();
}
