/*
 * Allows removing a condition as soon as any one of the wrapped reducers allows it, asking them in
 * list order and stopping at the first that agrees.
 */
package com.ellelia.flowanalysis.common.precondition.engine;

import com.ellelia.flowanalysis.common.precondition.condition.Condition;

import java.util.List;

public class CompositeConditionReducer implements IConditionReducer
{
  private final List<IConditionReducer> _reducers;

  public CompositeConditionReducer( List<IConditionReducer> reducers )
  {
    _reducers = reducers;
  }

  @Override
  public boolean canRemove( Condition condition )
  {
    // An empty reducer list never allows removal.
    for( IConditionReducer reducer : _reducers ) {
      if( reducer.canRemove( condition ) ) {
        return true;
      }
    }
    return false;
  }
}
