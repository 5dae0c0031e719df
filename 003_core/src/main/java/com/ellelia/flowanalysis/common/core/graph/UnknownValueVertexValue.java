package com.ellelia.flowanalysis.common.core.graph;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping.USimulationStateDumping;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * Object which holds information about an unknown value in inequalities graph.
 */
public final class UnknownValueVertexValue extends InequalitiesGraphVertexValue
{
  /**
   * Identity and hash of this vertex value follow the wrapped UnknownValue.
   */
  private final UnknownValue _value;

  /**
   * Create instance of UnknownValueVertexValue with the given value.
   *
   * @param value value of this instance.
   */
  public UnknownValueVertexValue( UnknownValue value ) {
    _value = value;
  }

  /**
   * Returns the value associated with this object in this graph.
   *
   * @return some associated value (not <b>null</b>).
   */
  public UnknownValue getUnknownValue() {
    return _value;
  }

  @Override
  public String toString() {
    return USimulationStateDumping.getValueDump( _value );
  }

  @Override
  public boolean equals( Object object ) {
    if ( !(object instanceof UnknownValueVertexValue) ) {
      return false;
    }
    return _value.equals( ((UnknownValueVertexValue)object)._value );
  }

  @Override
  public int hashCode() {
    return _value.hashCode();
  }

  @Override
  public Value getValue() {
    return getUnknownValue();
  }

  /**
   * Registers the clone before returning so later lookups in clones resolve to it; the wrapped
   * value itself is shared, not cloned.
   */
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // The clone wraps the same UnknownValue, so it equals this instance.
    UnknownValueVertexValue clone = new UnknownValueVertexValue( _value );
    clones.put( this, clone );
    return clone;
  }
}
