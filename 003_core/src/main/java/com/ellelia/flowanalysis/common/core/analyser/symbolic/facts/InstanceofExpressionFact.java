/*
 * Fact x = y instanceof T, linking a truth-valued unknown to a type check on an unknown operand.
 * Its replacer handles two cases. When x becomes a constant, the outcome becomes a type refinement
 * of the operand's target type, plus a reference initialization if true, and the fact is removed.
 * When the checked value is replaced, the test is decided from possible nullness or type
 * assignability where it can be, replacing x with a logical constant; otherwise the new value
 * becomes the operand.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.DoesnotImplementTypeRefinement;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ImplementsTypeRefinement;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Represents a fact denoting instance of check [x = y instanceof type ]
 *
 */
public final class InstanceofExpressionFact extends TypeExpressionFact
{
  /**
   * Not final, because the replacer rebinds it when the checked value is replaced by another
   * unknown value.
   */
  private UnknownValue _operand = null;

  /**
   * Constructs a new fact on supplied arguments.
   *
   * @param leftHandSide
   *          unknown value
   * @param operand
   *          operand (unknown value)
   * @param referenceType
   *          the type against which operand is checked for instance
   */
  public InstanceofExpressionFact(UnknownValue leftHandSide, UnknownValue operand, IModelGeneralType referenceType)
  {
    super(leftHandSide, referenceType);

    _operand = operand;
  }

  public UnknownValue getOperand()
  {
    return _operand;
  }

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula#getOperator()
   */
  @Override
  public Operator getOperator()
  {
    return Operator.INSTANCEOF;
  }

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Fact#rightHandEquals
   */
  @Override
  public boolean rightHandEquals(AbstractDependency other)
  {
    // Right-hand equality ignores the lhs, so the same operand and the same type mean the same
    // check.
    if (!(other instanceof InstanceofExpressionFact)) {
      return false;
    }

    InstanceofExpressionFact otherIef = (InstanceofExpressionFact) other;

    return _operand.equals(otherIef._operand) && getTypeOperand().equals(otherIef.getTypeOperand());
  }

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Fact#visitRightHandSideValues
   */
  @Override
  protected void visitRightHandSideValues(IUnknownValueVisitor visitor)
  {
    // Only the operand is visited, because the type operand is not a value.
    visitor.visitUnknownValue(_operand);
  }

  /**
   * Returns a replacer for this fact.
   */
  @Override
  protected FactValueReplacer<InstanceofExpressionFact> getReplacer(Modifications replacements, ISimulationContext context)
  {
    // Builds a fresh inner replacer on each call; it reads and changes this fact's fields
    // directly.
    return new Replacer(replacements, context);
  }

  private class Replacer extends FactValueReplacer<InstanceofExpressionFact>
  {
    protected Replacer(Modifications replacements, ISimulationContext context)
    {
      super(replacements, context);
    }

    @Override
    protected void replace0(UnknownValue oldValue, Value newValue)
    {
      // Left hand side value replaced
      if (oldValue.equals(getLeftHandSide())) {
        replaceLeftHandSide(newValue);
        return;
      }

      // Another old value concerns this fact only when the state maps it to the very same type
      // object as the operand, compared by identity; otherwise nothing changes.
      RefineableGeneralType oldValueType = getSimulationState().getValueType(oldValue);
      RefineableGeneralType operandType = getSimulationState().getValueType(_operand);
      if (operandType != oldValueType) {
        return;
      }

      replaceCheckedValue(newValue);
    }

    /**
     * <code>operand</code> containing checked value was replaced by <code>newValue</code>
     *
     * @param newValue
     *          the new operand
     */
    private void replaceCheckedValue(Value newValue)
    {
      // Operand is null
      if (newValue.mayRepresentNull()) {
        // Whenever the new value may represent null, the check is taken as false and the lhs is
        // queued for replacement by the false constant.
        addReplacement((UnknownValue) getLeftHandSide(), UConstant.getLogicalConstant(getLhsType(), false));
        return;
      }

      RefineableGeneralType newValueType = getSimulationState().getReferenceTargetType(newValue);
      // Without a known target type the test cannot be decided, and the operand is left unchanged.
      if (newValueType == null) {
        return;
      }

      RefineableType.CheckResult isCastAllowed = newValueType.isAssignableTo(getTypeOperand());
      // A non-null result decides the test either way, e.g. a target type assignable to T makes x
      // true; null means still undecided.
      if (isCastAllowed != null) {
        addReplacement((UnknownValue) getLeftHandSide(),
          UConstant.getLogicalConstant(getLhsType(), isCastAllowed.isAssignableTo()));
        return;
      }

      // Still undecided, so the fact now tests the new value, which must be an UnknownValue here.
      _operand = (UnknownValue) newValue;
    }

    /**
     * Left hand side was replaced by <code>newValue</code>
     *
     * @param newValue
     *          the new value
     */
    private void replaceLeftHandSide(Value newValue)
    {
      // Type check was inlined
      if (!(newValue instanceof UnknownValue)) {
        IModelGeneralType typeOperand = getTypeOperand();

        // Without the operand's target type no refinement can be built, so the fact stays as it
        // is, keeping its old lhs.
        RefineableGeneralType operandType = getSimulationState().getReferenceTargetType(_operand);
        if (operandType == null) {
          return;
        }

        // Type check succeeded?
        if (((PrimitiveConstant) newValue).isTrue()) {
          // Make value non null, if possible
          Value value = getSimulationState().getValueOfType(operandType);
          // If the state has no value of this type, the reference is not initialized, but the
          // refinement below is still recorded.
          if (value != null) {
            Region referenceTarget = operandType.createRegion(getSimulationState());
            getSimulationState().initializeReference(value, referenceTarget, _replacements);
          }

        // Records that the operand's target type implements the tested type.
        ImplementsTypeRefinement refinement = new ImplementsTypeRefinement(operandType, typeOperand);
          _replacements.add(refinement);
        }
        else {
          // A false outcome records the opposite refinement, and no reference is initialized.
          DoesnotImplementTypeRefinement refinement = new DoesnotImplementTypeRefinement(operandType, typeOperand);
          _replacements.add(refinement);
        }
        // In both branches the outcome is now held by the type refinement, so the fact is dropped.
        setShouldBeRemoved();
        return;
      }

      // The lhs was renamed to another unknown value, and the fact simply follows it.
      setLeftHandSide(newValue);
    }

    @Override
    protected InstanceofExpressionFact getFact()
    {
      return InstanceofExpressionFact.this;
    }
  }
}
