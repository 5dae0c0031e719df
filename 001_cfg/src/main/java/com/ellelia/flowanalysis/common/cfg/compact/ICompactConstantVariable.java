/*
 * Pairs a constant variable's identifier with its Constant value.
 */
package com.ellelia.flowanalysis.common.cfg.compact;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;

public interface ICompactConstantVariable {
    
    public String getId();
    
    public Constant getValue();
}
