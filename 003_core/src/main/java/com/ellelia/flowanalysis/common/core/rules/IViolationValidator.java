package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;

import java.util.List;

/**
 * Filters out violation places and reported violations that a rule should not keep.
 */
public interface IViolationValidator
{
  /**
   * Should check whether control flow element could be violation place.
   */
  public boolean validate( IControlFlowElement cfe );

  /**
   * Filters violation collection.
   * 
   * @param violationCollection
   */
  public void validate( List<Violation> violationCollection );

}
