package com.ellelia.flowanalysis.common.cfg.validator;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;

/*package*/ interface IGraphValidator {
    
    /**
     * Checks if graph is valid
     */
    public abstract boolean isValid(IMethodCfg graph);
    
    /**
     * Returns error message in case graph is invalid 
     */
    public abstract String getErrorMessage();
}
