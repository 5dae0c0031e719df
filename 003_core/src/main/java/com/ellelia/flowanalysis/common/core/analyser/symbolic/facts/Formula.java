/*
 * Abstract base for facts that bind a left-hand value to the result of an operator, with a
 * left-hand type that can be assigned once. Value replacement first goes through a replacer chosen
 * by the subclass and then to the inherited handling. The fact counts as no longer valid if either
 * step reports so.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public abstract class Formula extends AbstractDependency
{
  private IModelGeneralType _lhsType = null;

  protected Formula(Value leftHandSide)
  {
    super(leftHandSide);
  }

  /**
   * Returns associated operator.
   */
  public abstract Operator getOperator();

  public IModelGeneralType getLhsType()
  {
    return _lhsType;
  }

  public void setLhsType(IModelGeneralType lhsType)
  {
    // The type can be set only once, and a second call throws even with the same type; passing
    // null leaves it unset, so a later call can still set it.
    if (_lhsType != null) {
      throw new IllegalStateException("lhsType is already set");
    }

    _lhsType = lhsType;
  }

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.AbstractDependency#replaceValue
   */
  @Override
  public final boolean replaceValue(Modifications replacements, UnknownValue oldValue, Value newValue,
    ISimulationContext context)
  {
    // Short-circuit: when the replacer already reports the fact invalid, the inherited replacement
    // is not run at all.
    return getReplacer(replacements, context).replace(oldValue, newValue)
      || super.replaceValue(replacements, oldValue, newValue, context);
  }

  @Override
  public boolean equals(Object obj)
  {
    return super.equals(obj);
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  /**
   * Supplies the replacer that replaceValue consults first; subclasses choose it, for example by
   * operator.
   */
  protected abstract FactValueReplacer getReplacer(Modifications replacements, ISimulationContext context);
}
