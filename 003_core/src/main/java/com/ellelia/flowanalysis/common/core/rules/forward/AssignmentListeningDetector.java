/*
 * Reduces three simulation events (a plain region assignment, a formula fact and an assignment
 * found inside a loop) to one abstract hook, assignRegion, passing it only the region that was
 * written. The assigned value, the formula, the loop dependency and the simple-assignment flag are
 * all dropped before subclasses see the call.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;

/**
 * Base class for violation detectors that use the assignments for
 * detecting rule violations.
 */
public abstract class AssignmentListeningDetector extends ForwardViolationDetector 
{
   
   protected AssignmentListeningDetector(SimulationBasedRuleEnforcer.RuleState ruleState)
   {
      super(ruleState);
   }

   @Override
   public void regionAssignment(Region r, Value v, RegionAssignmentInfo info)
   {
      assignRegion(r);
   }
   
   @Override
   public void formulaFactFound(Region resultRegion, Formula f)
   {
      assignRegion(resultRegion);
   }
   
   @Override
   public void assignmentInLoopFound(Region resultRegion, UnknownDependencyInLoop unknownDependencyInLoop, boolean isSimpleAssignment)
   {
      assignRegion(resultRegion);
   }
   
   /**
    * Subclasses receive only the region, so they cannot tell which of the three events caused the
    * call.
    */
   abstract protected void assignRegion(Region r);

}
