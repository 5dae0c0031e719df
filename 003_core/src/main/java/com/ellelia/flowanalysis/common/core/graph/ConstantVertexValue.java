/*
 * Wraps a numeric constant as an inequality-graph vertex value, comparing and hashing it by its
 * number and handing out the constant itself through getValue.
 */
package com.ellelia.flowanalysis.common.core.graph;

import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.UInequality;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * Value class which represent the constant.
 */
public final class ConstantVertexValue extends InequalitiesGraphVertexValue
{
  private final NumericConstant _numericConstant;

  public ConstantVertexValue( NumericConstant numericConstant ) {
    _numericConstant = numericConstant;
  }

  public Number getNumber() {
    return _numericConstant.getNumber();
  }

  @Override
  public String toString() {
    return getNumber().toString();
  }

  @Override
  public int hashCode() {
    // Uses the number's truncated int value, so for example 2.5 and 2.7 both hash to 2.
    return getNumber().intValue();
  }

  @Override
  public boolean equals( Object object ) {
    if ( !(object instanceof ConstantVertexValue) ) {
      return false;
    }
    ConstantVertexValue other = (ConstantVertexValue)object;
    // Equality is numeric, decided by UInequality.compare returning 0, and does not use the
    // constants' own equals.
    return UInequality.compare( getNumber(), other.getNumber() ) == 0;
  }

  @Override
  public Value getValue() {
    return _numericConstant;
  }

  public IDeepCloneable deepClone( IdentityHashMap clones ) {
    // Returns this same instance as the clone and records nothing in the clones map.
    return this;
  }

}
