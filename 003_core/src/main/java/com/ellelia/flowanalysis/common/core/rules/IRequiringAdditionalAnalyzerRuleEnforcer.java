package com.ellelia.flowanalysis.common.core.rules;

/**
 * Interface for IRuleEnforcer classes that require the preceding run of
 * additional enforcers of another type.
 * 
 */
public interface IRequiringAdditionalAnalyzerRuleEnforcer {

   /**
    * Sets as other enforcer that must be run before this enforcer
    */
   void setAdditionalAnalyzer(IRuleEnforcer analyzer);

}
