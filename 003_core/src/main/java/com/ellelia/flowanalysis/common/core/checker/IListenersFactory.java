package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.ruleengine.IRuleEnforcingListener;

/**
 * Creates different listeners for listening different phases of flow analysis engine.
 */
public interface IListenersFactory {

    /**
     * Returns a single listener for the rule enforcing phase.
     */
    IRuleEnforcingListener createRuleEnforcingListener();
    
    /**
     * Returns several listeners for path building, which may all be notified.
     */
    IPathBuilderListener[] createPathBuilderListeners();
}
