package com.ellelia.flowanalysis.common.cfg.dumper;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.common.math.UInteger;

import java.util.Map;

/**
 * Names temporary variables by the order in which this dumper first sees them, so a dump of one
 * scope numbers them tmp0, tmp1, and so on.
 */
public class LocalizedTmpVarDumper extends ExpressionDumper{
  /**
   * Keyed by identity, so two equal but distinct variables each get their own number.
   */
  private final Map<ISimpleLValue, Integer> _val2id = new IdentityHashMap<ISimpleLValue, Integer>();

  @Override
  protected String getTemporaryVariableName( final TemporaryVariable temporaryVariable ){
    return "tmp" + getLocalizedVariableId(temporaryVariable);
  }

  /**
   * Returns a number describing given variable, one can use this method to store plain data. However
   * if this is presentation of value of the variable result is no longer valid (maybe than it would
   * not be true).
   * 
   * @param variable value which ID is asked for
   * @return id, which is distinct for given <code>value</code>
   */
  public final Integer getLocalizedVariableId( final ISimpleLValue variable ){
    Integer id = _val2id.get(variable);
    if (id == null) {
      // The next id is the current map size, so ids run 0, 1, 2 with no gaps until clear()
      // restarts them at 0.
      id = UInteger.get(_val2id.size());
      _val2id.put(variable, id);
    }
    return id;
  }

  /**
   * Removes all cached ids return from {@link #getLocalizedVariableId(ISimpleLValue)}.
   */
  public void clear(){
    _val2id.clear();
  }
}
