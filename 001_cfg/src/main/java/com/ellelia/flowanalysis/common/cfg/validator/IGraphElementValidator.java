/*
 * A single rule that checks a control-flow element within a method graph; getErrorMessage
 * describes the failure after isValid returns false.
 */
package com.ellelia.flowanalysis.common.cfg.validator;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;

public interface IGraphElementValidator {
    
    public abstract boolean isValid(IControlFlowElement element, IMethodCfg graph);
    
    public abstract String getErrorMessage();
    
}
