/*
 * Fact binding an unknown lhs to an NAryExpression. Replacement goes to a replacer picked by
 * operator: dedicated string replacers for compare, convert, length, element assignment and set,
 * and a general replacement replacer otherwise. validate compares two facts with the same
 * operator. It throws ErroneousFactException when they differ in exactly one position, the lhs or
 * one operand, and both values at that position are constants.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.StringOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.ArrayElementAssignmentFactValueReplacer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.ConvertionFactValueReplacer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.ReplacementFactValueReplacer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.SetFactValueReplacer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.StringComparisonFactValueReplacer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.ZeroTerminatedStringLengthFactValueReplacer;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.common.UObject;

public final class NAryExpressionFact extends Formula
{
  /**
   * Changed in place by replacers through the operand array, and re-pointed to a copy in
   * deepClone.
   */
  private NAryExpression _expression = null;

  public NAryExpressionFact(UnknownValue leftHandSide, NAryExpression expression)
  {
    super(leftHandSide);
    _expression = expression;
  }

  public final NAryExpression getExpression()
  {
    return _expression;
  }

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula#getOperator()
   */
  @Override
  public Operator getOperator()
  {
    return _expression.getOperator();
  }

  /*
   * @see com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable#deepClone
   */
  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException
  {
    NAryExpressionFact clone = (NAryExpressionFact) super.deepClone(clones);
    // The clone's expression is pointed at a deep copy, so replacing operands in one simulation
    // state does not alter the other's.
    clone._expression = UDeepCloning.getClone(clones, _expression);
    return clone;
  }

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Fact#visitRightHandSideValues
   */
  @Override
  protected void visitRightHandSideValues(IUnknownValueVisitor visitor)
  {
    _expression.visitValues(visitor);
  }

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact#validate
   */
  @Override
  public void validate(IFact fact, Modifications replacements)
  {
    if (!(fact instanceof NAryExpressionFact)) {
      return;
    }
    NAryExpressionFact otherFact = (NAryExpressionFact) fact;

    NAryExpression expression = getExpression();
    NAryExpression otherExpression = otherFact.getExpression();
    // Operators are compared by identity; facts with different operators place no constraint on
    // each other here.
    if (expression.getOperator() != otherExpression.getOperator()) {
      return;
    }

    Value[] aOperands = expression.getOperands();
    Value[] aOtherOperands = otherExpression.getOperands();

    Value leftHandSide = getLeftHandSide();
    Value otherLeftHandSide = otherFact.getLeftHandSide();

    // -2 means no difference found, -1 means the left hand sides differ.
    int notEqualsOperand = -2;

    if (!leftHandSide.equals(otherLeftHandSide)) {
      notEqualsOperand = -1;
    }
    // Operands are compared position by position, ignoring commutativity, and the other fact must
    // have at least as many operands.
    for (int i = 0; i < aOperands.length; ++i) {
      if (!UObject.equals(aOperands[i], aOtherOperands[i])) {
        // A second difference, including a differing lhs plus one operand, makes the facts
        // unrelated, so validation ends without checking.
        if (notEqualsOperand != -2) {
          return;
        }
        notEqualsOperand = i;
      }
    }

    // Exactly one position differs; for example v = f(a, 1) against v = f(a, 2) reaches
    // validateDifference with 1 and 2.
    if (notEqualsOperand == -1) {
      validateDifference(leftHandSide, otherLeftHandSide);
    }
    else if (notEqualsOperand >= 0) {
      validateDifference(aOperands[notEqualsOperand], aOtherOperands[notEqualsOperand]);
    }
  }

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Fact#toString()
   */
  @Override
  public String toString()
  {
    return getLeftHandSide() + " = " + getExpression();
  }

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Fact#rightHandEquals
   */
  @Override
  public boolean rightHandEquals(AbstractDependency other)
  {
    if (!(other instanceof NAryExpressionFact)) {
      return false;
    }
    NAryExpressionFact otherSef = (NAryExpressionFact) other;
    // Uses NAryExpression.equals, so the operands of a commutative function match in any order.
    return getExpression().equals(otherSef.getExpression());
  }

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula#getReplacer
   */
  @Override
  protected FactValueReplacer getReplacer(Modifications replacements, ISimulationContext context)
  {
    // Operators are matched by identity, and the first match wins; any unlisted operator gets the
    // generic replacement replacer.
    Operator operator = getExpression().getOperator();
    if (operator == StringOperator.COMPARE) {
      return new StringComparisonFactValueReplacer(replacements, this, context);
    }
    if (operator == StringOperator.CONVERT) {
      return new ConvertionFactValueReplacer(replacements, this, context);
    }
    if (operator == StringOperator.LENGTH) {
      return new ZeroTerminatedStringLengthFactValueReplacer(replacements, this, context);
    }
    if (operator == StringOperator.ASSIGN_ELEMENT) {
      return new ArrayElementAssignmentFactValueReplacer(replacements, this, context);
    }
    if (operator == StringOperator.SET) {
      return new SetFactValueReplacer(replacements, this, context);
    }
    return new ReplacementFactValueReplacer(replacements, this, context);
  }

  private static void validateDifference(Value value1, Value value2)
  {
    // Two constants in the one differing position mean the facts contradict each other; unknown
    // values there are left alone.
    if (value1 instanceof Constant && value2 instanceof Constant) {
      throw new ErroneousFactException("Not equals constants:", value1 + ", " + value2);
    }
  }
}
