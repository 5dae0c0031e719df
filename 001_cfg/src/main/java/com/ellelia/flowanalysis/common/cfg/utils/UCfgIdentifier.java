package com.ellelia.flowanalysis.common.cfg.utils;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.id.factory.ICfgIdentifierFactory;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Utils for CfgIdentifiers - cfg identifiers storing.
 */
public class UCfgIdentifier {

    private static final ConcurrentHashMap<ICfgIdentifier, ICfgIdentifier> _IDENTIFIERS_CACHE = 
        new ConcurrentHashMap<ICfgIdentifier, ICfgIdentifier>();
    /**
     * Must be set before get() is called, otherwise get() throws a NullPointerException.
     */
    private static ICfgIdentifierFactory _CFG_IDENTIFIER_FACTORY = null;


    /**
     * Creates identifier by CFG factory and caches it for further use
     *
     * @return Cfg identifier shared and cached for concrete inputCfg
     */
    public static ICfgIdentifier get(IMethodCfg cfg) {
        return  getCached(_CFG_IDENTIFIER_FACTORY.create(cfg));
    }

    /**
     * Get semi-cached CfgIdentifer object.
     * 
     * @return Cfg identifier shared and cached for concrete inputCfg
     */
    public static ICfgIdentifier getCached(ICfgIdentifier identifier) {
        // putIfAbsent keeps the first equal identifier, so concurrent callers all receive the same
        // instance.
        ICfgIdentifier oldIdentifier = _IDENTIFIERS_CACHE.putIfAbsent(identifier, identifier);
        return oldIdentifier == null? identifier : oldIdentifier;
    }

    /**
     * Sets ICfgIdentifierFactory instance that is used to create new CfgIdentifier that for each newly created cfg are new
     * unique CfgIdentifiers.
     *
     * This method should never be used in any context in which multiple threads are processing files!
     */
    public static void setCfgIdentifierFactory(ICfgIdentifierFactory factory) {
        _CFG_IDENTIFIER_FACTORY = factory;
    }

    /**
     * Clear all cached identifiers!
     */
    public static void clearCache() {
        // After clearing, equal identifiers may no longer be the same instance as those handed out
        // before.
        _IDENTIFIERS_CACHE.clear();
    }

}
