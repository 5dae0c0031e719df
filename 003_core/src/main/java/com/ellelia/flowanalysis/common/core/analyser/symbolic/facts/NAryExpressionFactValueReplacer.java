/*
 * Base replacer for n-ary facts. An old lhs is handed to the subclass. An old operand is
 * overwritten in every position where it occurs, and the subclass is then told that the fact
 * changed. Removing a value drops the whole fact unless removeValue0 returns false, in which case
 * the subclass is notified instead.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;

/**
 * {@link FactValueReplacer} for {@link NAryExpressionFact}.
 *
 */
public abstract class NAryExpressionFactValueReplacer extends FactValueReplacer<NAryExpressionFact>
{
  private final NAryExpressionFact _fact;

  protected NAryExpressionFactValueReplacer(Modifications replacements, NAryExpressionFact fact, ISimulationContext context)
  {
    super(replacements, context);

    _fact = fact;
  }

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.FactValueReplacer#replace0(
   * UnknownValue,Value)
   */
  @Override
  protected final void replace0(UnknownValue oldValue, Value newValue)
  {
    NAryExpressionFact fact = getFact();
    // Left hand side.
    if (oldValue.equals(fact.getLeftHandSide())) {
      replaceLeftHandSide(newValue);
    }
    // Value on the right hand side.
    else {
      NAryExpression expression = fact.getExpression();
      Value[] aOperands = expression.getOperands();

      for (int i = 0; i < aOperands.length; ++i) {
        // Every matching position is replaced, so f(x, x) with x replaced by 3 becomes f(3, 3);
        // onFactChanged runs once afterwards even if nothing matched.
        if (oldValue.equals(aOperands[i])) {
          getFact().getExpression().getOperands()[i] = newValue;
        }
      }
      onFactChanged();
    }
  }

  @Override
  protected final void removeValue(UnknownValue value)
  {
    if (removeValue0(value)) {
      setShouldBeRemoved();
    }
    else {
      onFactChanged();
    }
  }

  /**
   * By default any removed value invalidates the fact; subclasses that can survive the removal
   * return false.
   */
  protected boolean removeValue0(UnknownValue value)
  {
    return true;
  }

  protected abstract void onFactChanged();

  protected abstract void replaceLeftHandSide(Value newValue);

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.FactValueReplacer#getFact
   */
  @Override
  protected final NAryExpressionFact getFact()
  {
    return _fact;
  }
}
