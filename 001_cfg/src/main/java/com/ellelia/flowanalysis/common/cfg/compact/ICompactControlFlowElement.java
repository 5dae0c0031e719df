/*
 * An indexed graph element whose owning compact graph can be read and set.
 */
package com.ellelia.flowanalysis.common.cfg.compact;

public interface ICompactControlFlowElement {
    
    public ICompactCfg getCompactCfg();
    
    public void setCompactCfg(ICompactCfg compactCfg);
    
    public int getIndex();
}
