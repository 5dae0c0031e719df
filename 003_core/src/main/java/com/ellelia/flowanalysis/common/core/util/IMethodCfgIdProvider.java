package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;

/**
 * Provides an identifier for a method CFG.
 */
public interface IMethodCfgIdProvider {
    /**
     * Returns the identifier the implementation assigns to the given method CFG.
     */
    String getId(IMethodCfg methodCfg);
}
