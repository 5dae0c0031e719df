/*
 * Builder contract: accepts selects the methods it handles, and buildCfg makes their graph and may
 * return null.
 */
package com.ellelia.flowanalysis.common.cfg.building.codemodels;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public interface ICodeModelCfgBuilder {
    
    IMethodCfg buildCfg(IModelMethod method);

    boolean accepts(IModelMethod method);
    
}
