/*
 * Simulates the right-hand side "x instanceof T" and returns an assignment simulator. The
 * simulator writes a constant true or false when the answer can be decided, a fresh unknown value
 * when nothing is known, or a new fact that ties a fresh result value to the checked value. The
 * checks go in stages: operands that may be null, constants, unknown-typed values and
 * intersection-typed variables first, then the operand's current value and the type recorded for
 * the object it refers to. The class holds no state and is used through INSTANCE.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.InstanceofExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FactDeclarationSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.LogicalValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

public final class InstanceofExpressionProcessor implements IRhsProcessor {

  private InstanceofExpressionProcessor() {
  }

  @Override
  public final IAssignmentSimulator process(IExpression aExpression, ISimulationContext context) {
    // The expression must be an InstanceofOperatorExpression; its first value is the operand being
    // checked.
    final IModelGeneralType referenceType = ((InstanceofOperatorExpression) aExpression).getTypeOperand();
    final ISimpleExpression simpleExpression = aExpression.getValues()[0];

    // Java's instanceof yields false for null, and any operand that may represent null is answered
    // false here.
    if (simpleExpression.mayRepresentNull()) {
      return LogicalValueAssignmentSimulator.getInstance(false);
    } else {
      if (simpleExpression instanceof Constant) {
        return LogicalValueAssignmentSimulator.getInstance(isInstanceOf((Constant) simpleExpression, referenceType, context));
      } else {
        SimulationState simulationState = context.getSimulationState();
        // An UnknownTypedValue operand gets a fresh unknown result, with no fact linking it to the
        // operand.
        if (simpleExpression instanceof UnknownTypedValue) {
          return new NewValueAssignmentSimulator(simulationState.createUnknownValue());
        }

        // Intersection-typed operands are decided from their simple type alone; the cast to
        // LocalVariable requires such operands to be local variables.
        if ((simpleExpression instanceof ITyped) && ((ITyped) simpleExpression).getType().isIntersectionType()) {
          IModelGeneralType intersectionGeneralType = ((LocalVariable) simpleExpression).getType();
          IModelType modelType = intersectionGeneralType.getSimpleType();
          if (referenceType.getSimpleType().isAssignableFrom(modelType)) {
            return LogicalValueAssignmentSimulator.getInstance(true);
          } else {
            return LogicalValueAssignmentSimulator.getInstance(false);
          }
        }

        // Any other operand must be an ILValue; its current symbolic value is read and goes
        // through the same null and constant checks again.
        Value checkedValue = USimulationState.getValue(context, (ILValue) simpleExpression);
        if (checkedValue.mayRepresentNull()) {
          return LogicalValueAssignmentSimulator.getInstance(false);
        } else {
          if (checkedValue instanceof Constant) {
            return LogicalValueAssignmentSimulator.getInstance(isInstanceOf((Constant) checkedValue, referenceType, context));            
          } else {
            // Null means no target type is recorded for the value, so the result is left unknown.
            RefineableGeneralType refineableType = simulationState.getReferenceTargetType(checkedValue);
            if (refineableType == null) {
              return new NewValueAssignmentSimulator(simulationState.createUnknownValue());
            } else {
              // A null CheckResult means undecided and leads to the instanceof fact below;
              // otherwise its flag says whether the target type can be T at all.
              RefineableType.CheckResult isExtension =  refineableType.isAssignableTo(referenceType);
              if (isExtension != null) {
                if (!isExtension.isAssignableTo()) {
                  return LogicalValueAssignmentSimulator.getInstance(false);
                }
                // Assignable and known to be non-null, so the answer is true.
                if (simulationState.isNotNullBecauseOfReferenceTarget(checkedValue)) {
                  return LogicalValueAssignmentSimulator.getInstance(true);
                }

                // The target type is assignable to the reference type, so the result of instanceof
                // equals (value != null). Therefore, we create a binary expression fact (from the value)
                // different from null.

                BinaryExpression binaryExpression = new BinaryExpression(BinaryOperator.NOT_EQUAL, (UnknownValue) checkedValue, NullReference.INSTANCE);
                
                // If a matching NotEqualAssertion already exists, the value is known to be non-null
                // and no new fact is created.
                
                if (updateBinaryFactFromNotEqualAssertion(simulationState, binaryExpression)) {
                  return LogicalValueAssignmentSimulator.getInstance(true);
                }

                // The fresh unknown value becomes the instanceof result and is declared equal to
                // the outcome of checkedValue != null.
                BinaryExpressionFact fact = simulationState.createBinaryExpressionFact(simulationState.createUnknownValue(), binaryExpression);
                return new FactDeclarationSimulator(fact);
              } else {
                // Undecided: a fresh unknown result is tied to checkedValue and T by an instanceof
                // fact.
                InstanceofExpressionFact fact = simulationState.createInstanceofExpressionFact(simulationState.createUnknownValue(),
                    (UnknownValue) checkedValue, referenceType);
                return new FactDeclarationSimulator(fact);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns true when a NotEqualAssertion attached to the first operand compares the same two
   * operands, in either order; it only reads facts. The cast to UnknownValue holds for the
   * expression that process builds.
   */
  private static boolean updateBinaryFactFromNotEqualAssertion(SimulationState simulationState, BinaryExpression expression) {
    
    // Look for a NotEqualAssertion on the same operands, in either order.

    final Value binaryFactFirstValue = expression.getFirstOperand();
    final Value binaryFactSecondValue = expression.getSecondOperand();
    for (final IFact fact : simulationState.getFacts((UnknownValue) binaryFactFirstValue)) {
      if (fact instanceof NotEqualAssertion) {
        NotEqualAssertion assertion = (NotEqualAssertion) fact;
        final Value assertionFirstValue = assertion.getFirstOperand();
        final Value assertionSecondValue = assertion.getSecondOperand();
        if ((assertionFirstValue.equals(binaryFactFirstValue) && assertionSecondValue.equals(binaryFactSecondValue)) 
            || (assertionFirstValue.equals(binaryFactSecondValue) && assertionSecondValue.equals(binaryFactFirstValue))) {
          return true;
        }
      }
    }

    return false;
  }
  
  /**
   * Decides from the constant's declared type alone: true when that type is assignable to the
   * tested type.
   */
  private static boolean isInstanceOf(Constant aConstant, IModelGeneralType type, ISimulationContext context) {
    IModelGeneralType constantType = aConstant.getType();
    return UModelGeneralType.isAssignableFrom(type, constantType);
  }

  /**
   * Single shared instance; the constructor is private.
   */
  public static final IRhsProcessor INSTANCE = new InstanceofExpressionProcessor();
}
