package com.ellelia.flowanalysis.common.core.rules;

import java.io.Serializable;

/**
 * Base class for serializable rule data that is processed by the rule and merged with
 * data of the same rule before post processing.
 * 
 * @param <T> data type that will be passed to {@link #processData(Object)}
 */
public abstract class RuleEnforcerData<T> implements Serializable {
  /**
   * The post processor is transient, so after deserialization it is null until set again; merge
   * must not depend on it.
   */
  private static final long serialVersionUID = 6275260659465592408L;

  private transient IRulePostProcessor _rulePostProcessor;

  /**
   * The post processor is later used to turn this data into violations.
   */
  public RuleEnforcerData( IRulePostProcessor rulePostProcessor ){
    _rulePostProcessor = rulePostProcessor;
  }

  public IRulePostProcessor getRulePostProcessor(){ return _rulePostProcessor; }
  
  public abstract void processData( T data );

  /**
   * Merges data contained in obj param into this object's data structures.
   * 
   * @param obj data object
   */
  public abstract void merge(RuleEnforcerData<T> obj);
}
