/*
 * One rule deciding whether a condition may be dropped from results.
 */
package com.ellelia.flowanalysis.common.precondition.engine;

import com.ellelia.flowanalysis.common.precondition.condition.Condition;

public interface IConditionReducer {

  boolean canRemove(Condition condition);

}
