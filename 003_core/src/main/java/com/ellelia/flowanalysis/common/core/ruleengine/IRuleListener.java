package com.ellelia.flowanalysis.common.core.ruleengine;

public interface IRuleListener {
  
  /**
   * Reports a violation found by an enforcer during graph traversal.
   */
  void violationFound(IViolation violation);
  
  /**
   * This method may be called to store data in rule data pack.
   * 
   * @param key
   *          Specifies the kind of data. It is also used in analysis to obtain the value.
   * @param data
   *          data to store
   */
  void ruleEnforcerDataFound(String key, Object data);
  
}
