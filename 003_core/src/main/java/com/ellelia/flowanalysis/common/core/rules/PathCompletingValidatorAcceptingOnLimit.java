package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;

import java.util.Set;

/**
 * Path completing validator that accepts violations whose validation stopped on a limit.
 */
public final class PathCompletingValidatorAcceptingOnLimit extends PathCompletingValidator
{
  public PathCompletingValidatorAcceptingOnLimit(SimulationBasedRuleEnforcer enforcer)
  {
    super(enforcer);
  }

  /**
   * On a limit or CANCEL_PATH_INVALID status, the violation's completed path becomes a clone of
   * its own flow path. On the first limit status the enforcer is notified and false keeps the
   * violation visible; with only CANCEL_PATH_INVALID the path is completed but true hides the
   * violation. Statuses after the first limit are not examined.
   */
  @Override
  protected boolean shouldHideInvalid(Violation violation, Set<PathBuildingInstruction> validationStatuses)
  {
    for(PathBuildingInstruction status : validationStatuses)
    {
      if(status.isLimit() || PathBuildingInstruction.CANCEL_PATH_INVALID.equals(status))
      {
        FlowPath violationPath = violation.getPath().getFlowPath().clone();
        violation.setCompletedPath(violationPath, violationPath.getViolationBeginningPointer());
      }

      if(status.isLimit())
      {
        getEnforcer().notifyViolationFound(violation);
        return false;
      }
    }

    return true;
  }
}
