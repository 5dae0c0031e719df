package com.ellelia.flowanalysis.common.core.rules;

/**
 * Common interface for {@link RuleEnforcer} and it's parent interfaces. Provides
 * {@link RuleListener}.
 * 
 */
public interface IRuleListenerProvider {

   /**
    * @return dynamic listener for given rule.
    */
   RuleListener getRuleListener();
}
