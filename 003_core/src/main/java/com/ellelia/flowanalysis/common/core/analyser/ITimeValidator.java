package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;

/**
 * Interface for time validator.
 */
public interface ITimeValidator extends IPathGrowthListener {

   /**
    * Informs the time validator that the started violation search phase is a new one.
    *
    * @param rule rule.
    * @param startElement start element.
    * @param minimumPathLength minimum path length to process the next time limit for this phase.
    */
   public void startViolationSearchPhase( IRuleDescriptor rule,
                                          IControlFlowElement startElement,
                                          int minimumPathLength );


   /**
    * Informs the time validator that the started phase is paths completion phase.
    */
   public void startViolationCompletionPhase();


   /**
    * Returns <code>true</code> when the time limit was reached.
    *
    * @return <code>true</code> when the time limit was reached.
    */
   public boolean isTimeLimitReached();
}
