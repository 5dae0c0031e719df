/*
 * Allows a condition to be removed when three things hold: its kind has rank exactly 3, it is a
 * not-equal-to-null check, and some condition in the full list compares the same arguments, in
 * either order, with the EQUAL operator.
 */
package com.ellelia.flowanalysis.common.precondition.engine;

import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperator;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.flowanalysis.common.precondition.condition.utils.UCondition;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.List;

public class ContradictoryConditionsReducer implements IConditionReducer {
  private final List<Condition> _allConditions;
  private final IPreconditionSettings _settings;
  
  public ContradictoryConditionsReducer(List<Condition> allConditions, IPreconditionSettings settings) {
    _allConditions = allConditions;
    _settings = settings;
  }

  @Override
  public boolean canRemove(Condition condition) {
    boolean isExternalUseNonNull = condition.getKind().getRank() == 3;
    
    // The && chain runs the cheap rank and null-check tests first, so the list scan happens only
    // when both hold.
    return isExternalUseNonNull && 
        UCondition.isNotEqualToNullCondition(condition, _settings) && 
        existContradictoryConditions(condition);
  }

  /**
   * Looks for an equality condition on the same or swapped arguments
   */
  private boolean existContradictoryConditions(Condition condition) {
    // Scans the whole list given at construction, so any EQUAL condition in it counts, whatever
    // later happens to that condition.
    for (Condition conditionFromList : _allConditions) {
      ConditionOperator operator = conditionFromList.getConditionOperator();

      if (operator.equals(ConditionOperatorFactory.EQUAL) &&
          UCondition.haveSameOrSwappedArguments(conditionFromList, condition)) {
        return true;
      }
    }
    return false;
  }
}
