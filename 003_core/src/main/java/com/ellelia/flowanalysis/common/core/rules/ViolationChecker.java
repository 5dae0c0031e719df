/*
 * Path-growth listener that runs the rules each time a path gains an element and turns the rule
 * listeners' results into the path-building instruction. A simulation exception is swallowed and
 * only remembered. For each listener in turn, a clean result ends the path early: FINISH when the
 * listener has nothing more to track, or CANCEL_PATH_INFEASIBLE if simulation failed. A found
 * violation is passed to handleViolation, as are distinct violations found on cloned paths. The
 * return value is the last listener's instruction, or null when there are no listeners.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.AddPathInstruction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ElementSimulatorException;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;

public class ViolationChecker extends ExceptionProofPathGrowthListener {

   private final RuleRunner _ruleRunner;

   public ViolationChecker( RuleRunner ruleRunner ) {
      _ruleRunner = ruleRunner;
   }

   @Override
   protected PathBuildingInstruction pathGrown0( PathGrowthEvent event ) {
      // Records that simulating the new element failed, so a clean result can be reported as an
      // infeasible path.
      boolean bExceptionThrown = false;

      try {
         _ruleRunner.runRule( event.getPath(), event.getLastAdded() );
      } catch ( ElementSimulatorException e ) {
         bExceptionThrown = true;
      }

      PathBuildingInstruction instruction = null;

      for ( RuleListener ruleListener : _ruleRunner.getRuleListeners() ) {
         ViolationCheckResult violationCheckResult = ruleListener.getViolationCheckResult();
         IViolation violation = violationCheckResult.getViolation();
         instruction = violationCheckResult.getPathBuildingInstruction();

         // These early returns skip later listeners and any cloned paths they requested.
         if ( violation == null ) {
            if ( !ruleListener.shouldProcessFurther() ) {
               return PathBuildingInstruction.FINISH;
            } else if ( bExceptionThrown ) {
               return PathBuildingInstruction.CANCEL_PATH_INFEASIBLE;
            }
         } else {
            handleViolation( violation );
         }

         if ( instruction instanceof AddPathInstruction ) {
            AddPathInstruction addPathInstruction = (AddPathInstruction)instruction;

            // Each cloned path carries its own rule state. Its violation is reported unless it
            // equals the one just handled.
            for ( FlowPath path : addPathInstruction.getClonedPath() ) {
               SimulationBasedRuleEnforcer.RuleState state = (SimulationBasedRuleEnforcer.RuleState)path.getState();
               RuleListener listener = state.getRuleListener();
               IViolation v = listener.getViolationCheckResult().getViolation();
               if ( v != null && !v.equals( violation ) ) {
                  handleViolation( v );
               }
            }
         }
      }

      // Each loop pass overwrites the instruction, so the last listener decides.
      return instruction;
   }

   /**
    * No-op hook; subclasses override it to record or report violations.
    */
   protected void handleViolation( IViolation violation ) {}

   public RuleRunner getRuleRunner() {
      return _ruleRunner;
   }
}
