package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;

/**
 * Represents an assignment of one unknown value to another in loop, e.g. 
 * <br><code>
 * int j = 0;  // e#1 =&gt; 0
 * int i = j;  // e#2 =&gt; e#1</code>
 */
public final class UnknownDependencyInLoop extends AbstractDependency {

  private UnknownValue _operand = null;

  /**
   * Creates new instance of the fact.
   * @param lhs left hand side of this fact
   * @param operand represents an unknown value of right hand side of this fact
   */
  public UnknownDependencyInLoop(final UnknownValue lhs, UnknownValue operand) {
    super(lhs);
    _operand = operand;
  }

  /**
   * Returns value of the operand.
   */
  public final UnknownValue getOperand() {
    return _operand;
  }

  @Override
  protected void visitRightHandSideValues(IUnknownValueVisitor visitor) {
    visitor.visitUnknownValue(_operand);
  }

  /**
   * Only the operand is compared; the left hand side is not part of this check.
   */
  @Override
  public boolean rightHandEquals(AbstractDependency other) {
    if (!(other instanceof UnknownDependencyInLoop)) {
      return false;
    }
    final UnknownDependencyInLoop otherDep = (UnknownDependencyInLoop)other;
    return _operand.equals(otherDep._operand);
  }

  /**
   * Returning true before calling super when either side becomes a constant tells the caller to
   * drop the fact, since a dependency on a constant carries nothing further.
   */
  @Override
  public boolean replaceValue(Modifications modifications, UnknownValue oldValue, Value newValue, ISimulationContext context) {
    if (getLeftHandSide().equals(oldValue)) {
      if (newValue instanceof UnknownValue) {
        setLeftHandSide((UnknownValue)newValue);
      } else {
        return true;
      }
    } else if (_operand.equals(oldValue)) {
      if (newValue instanceof UnknownValue) {
        _operand = (UnknownValue)newValue;
      } else {
        return true;
      }
    }
    return super.replaceValue(modifications, oldValue, newValue, context);
  }

}
