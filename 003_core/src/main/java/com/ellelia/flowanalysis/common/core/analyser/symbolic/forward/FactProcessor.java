package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnaryExpressionFact;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.xtest.common.containers.Pair;

import java.math.BigInteger;

/**
 * The class performs facts processing to get the result of an arithmetic operation. E.g. for a fact x = a + a the operation x + a gives the
 * result 3 * a.
 */
public class FactProcessor {

   private FactProcessor() {
   }

   public static final FactProcessor INSTANCE = new FactProcessor();

   /**
    * Makes calculation result according to input facts and calculation operation.
    * 
    * @param simulationContext The simulation context.
    * @param firstArgument The first argument value of an arithmetic operation.
    * @param secondArgument The second argument value of an arithmetic operation.
    * @param operator The operation type, e.g. <i>a</i><b>+</b><i>b</i>.
    * @param fact A fact which must be ignored during calculations, can be <code>null</code>.
    * @return Calculation result. Can be <code>null</code> if result is unknown.
    */
   public ArithmeticOperationResult process(ISimulationContext simulationContext, Value firstArgument, Value secondArgument, BinaryOperator operator,
      IFact fact) {
      // Stays null unless one of the two arguments is an unknown value with a matching fact;
      // constants on both sides never produce a result here.
      ArithmeticOperationResult result = null;
      if (firstArgument instanceof UnknownValue) {
         result = process(simulationContext, (UnknownValue) firstArgument, secondArgument, operator, fact, false);
      }
      if (result == null && secondArgument instanceof UnknownValue) {
         // Retried with the arguments swapped so facts on the second operand are also used. For a
         // non-commutative operator the swap reverses the operation, e.g. c - a becomes a - c, so
         // the inverted flag tells the handlers to correct the sign.
         result = process(simulationContext, (UnknownValue) secondArgument, firstArgument, operator, fact, !operator.isCommutative());
      }
      return result;
   }

   /**
    * Makes analysis of arithmetic operation <i>a<b>op</b>c</i>, which first operand is an unknown value.
    * Case: <i>a<b>op</b>c</i>, which <i>a</i> is an unknown value.
    * 
    * @param simulationContext The simulation context.
    * @param opValue The operation value of an expression <i>a<b>op</b>b</i>. In this case it's <i>a</i>.
    * @param second The second operation value of an expression <i>a<b>op</b>b</i>. In this case, it's <i>c</i>.
    * @param operator The operation of an arithmetic operation <i>a<b>op</b>c</i>. In this case it's <b>op</b>.
    * @param fact A fact which must be ignored during calculations, can be <code>null</code>.
    * @param inverted Indicates if the analysed arithmetic operation is inverted.
    * @return Calculation result. Can be <code>null</code> if result is unknown.
    */
   private ArithmeticOperationResult process(ISimulationContext simulationContext, UnknownValue opValue, Value second, BinaryOperator operator,
      IFact fact, boolean inverted) {

      SimulationState simulationState = simulationContext.getSimulationState();

      /* Case: opValue operator second */
      /* Check facts for first operand which is unknown. */
      for (IFact f : simulationState.getFacts(opValue)) {
         // Skips the fact the caller asked to ignore. Without this, a fact just created for the
         // current operation could be matched against itself.
         if (f.equals(fact)) {
            continue;
         }

         if (f instanceof BinaryExpressionFact) {
            BinaryExpressionFact binExprFact = (BinaryExpressionFact) f;
            BinaryOperator factBinaryOperator = binExprFact.getExpression().getOperator();

            /* Case: (opValue + a) + b */
            if (factBinaryOperator.equals(BinaryOperator.PLUS) && operator.equals(BinaryOperator.PLUS)) {
               // Returns on the first fact whose operator pair matches, even if that handler
               // yields null; later facts for the same value are not tried.
               return processBinaryExprPlusAndPlus(simulationContext, binExprFact, opValue, second);
            }
            /* Case: (opValue + a) * b */
            else if (factBinaryOperator.equals(BinaryOperator.PLUS) && operator.equals(BinaryOperator.TIMES)) {
               return processBinaryExprPlusAndTimes(simulationContext, binExprFact, opValue, second);
            }
            /* Case: (opValue + a) - b */
            else if (factBinaryOperator.equals(BinaryOperator.PLUS) && operator.equals(BinaryOperator.MINUS)) {
               return processBinaryExprPlusAndMinus(simulationContext, binExprFact, opValue, second, inverted);
            }
            /* Case: (opValue * a) - b */
            else if (factBinaryOperator.equals(BinaryOperator.TIMES) && operator.equals(BinaryOperator.MINUS)) {
               return processBinaryExprTimesAndMinus(simulationContext, binExprFact, opValue, second, inverted);
            }
            /* Case: (opValue * a) + b */
            else if (factBinaryOperator.equals(BinaryOperator.TIMES) && operator.equals(BinaryOperator.PLUS)) {
               return processBinaryExprTimesAndPlus(simulationContext, binExprFact, opValue, second);
            }
            /* Case: (opValue * a) / b */
            else if (factBinaryOperator.equals(BinaryOperator.TIMES) && operator.equals(BinaryOperator.DIVIDE) && inverted == false) {
               return processBinaryExprTimesAndDivide(simulationContext, binExprFact, opValue, second);
            }
            /* Case: (opValue / a) * b */
            else if (factBinaryOperator.equals(BinaryOperator.DIVIDE) && operator.equals(BinaryOperator.TIMES)) {
               return processBinaryExprDivideAndTimes(simulationContext, binExprFact, opValue, second);
            }
            /* Case: (opValue - a) - b */
            else if (factBinaryOperator.equals(BinaryOperator.MINUS) && operator.equals(BinaryOperator.MINUS)) {
               return processBinaryExprMinusAndMinus(simulationContext, binExprFact, opValue, second, inverted);
            }
            /* Case: (opValue - a) + b */
            else if (factBinaryOperator.equals(BinaryOperator.MINUS) && operator.equals(BinaryOperator.PLUS)) {
               return processBinaryExprMinusAndPlus(simulationContext, binExprFact, opValue, second);
            }
         }
         if (f instanceof UnaryExpressionFact) {
            UnaryExpressionFact unExprFact = (UnaryExpressionFact) f;
            Operator factUnExprOperator = unExprFact.getOperator();

            /* Case: (-a) + b */
            if (factUnExprOperator.equals(UnaryOperator.MINUS) && operator.equals(BinaryOperator.PLUS)) {
               // Only unary minus combined with plus is recognised; every other unary fact is
               // passed over.
               return processUnaryExprMinusAndPlus(simulationContext, unExprFact, opValue, second);
            }
         }
      }
      // No fact for opValue matched any supported pattern, or opValue has no facts at all.
      return null;
   }

   /**
    * Finds a constant and a non-constant operand of a binary expression.
    * 
    * @param binExpression The processed binary expression.
    * @return A pair "constant" and "non-constant" if one of the operands is an integer constant, otherwise <code>null</code>.
    */
   private Pair<IntegerConstant, Value> findConstAndNonConstOperand(BinaryExpression binExpression) {
      return findConstAndNonConstOperand(binExpression.getFirstOperand(), binExpression.getSecondOperand());
   }

   /**
    * Finds a constant and a non-constant operand of a binary expression.
    * 
    * @param firstOperand First operand.
    * @param secondOperand Second operand.
    * @return A pair "constant" and "non-constant" if one of the operands is an integer constant, otherwise <code>null</code>.
    */
   private Pair<IntegerConstant, Value> findConstAndNonConstOperand(Value firstOperand, Value secondOperand) {
      // When both operands are integer constants, the first one is taken as the constant.
      if (firstOperand instanceof IntegerConstant) {
         return new Pair<>((IntegerConstant) firstOperand, secondOperand);
      }
      else if (secondOperand instanceof IntegerConstant) {
         return new Pair<>((IntegerConstant) secondOperand, firstOperand);
      }
      return null;
   }

   /**
    * Negates passed result value.
    * 
    * @param simulationContext The simulation context.
    * @param result Arithmetic operation result.
    * @return Negated result value. Can be <code>null</code> if result is unknown.
    */
   private ArithmeticOperationResult negate(ISimulationContext simulationContext, Value result) {
      // A numeric constant is negated directly. An unknown value gets a new unknown value defined
      // by the fact newValue = -result. Any other value yields null.
      if (result instanceof NumericConstant) {
         return new ArithmeticOperationResult(((NumericConstant) result).negate());
      }
      if (result instanceof UnknownValue) {
         SimulationState simulationState = simulationContext.getSimulationState();

         UnknownValue newResult = simulationState.createUnknownValue();
         UnaryExpressionFact fact = simulationState.createUnaryExpressionFact(newResult, UnaryOperator.MINUS, (UnknownValue) result,
            simulationContext);

         return new ArithmeticOperationResult(fact);
      }
      return null;
   }

   /**
    * Creates arithmetic operation result for the times operator <b>*</b>.
    * 
    * @param simulationContext The simulation context.
    * @param constantValue The constant value of the arithmetic <b>*</b> operation.
    * @param result An operation result.
    * @return Arithmetic operation result. Can be <code>null</code> if result is unknown.
    */
   private ArithmeticOperationResult createTimesArithmeticOperationResult(ISimulationContext simulationContext, BigInteger constantValue,
      Value result) {
      // intValue() keeps only the low 32 bits, so a very large multiplier could wrap onto 0, 1 or
      // -1 here. Multiplying by 0 gives the integer constant zero, regardless of result.
      if (constantValue.intValue() == 0) {
         IntegerConstant interConstant = UConstant.getZero(simulationContext.getLanguageDialect());
         return new ArithmeticOperationResult(interConstant);
      }
      else if (constantValue.intValue() == -1) {
         return negate(simulationContext, result);
      }
      else if (constantValue.intValue() == 1) {
         // Multiplying by 1 returns the operand itself, with no new fact created.
         return new ArithmeticOperationResult(result);
      }
      else {
         SimulationState simState = simulationContext.getSimulationState();
         IModelGeneralType intType = UConstant.getIntegerType(simulationContext.getLanguageDialect());

         // Any other factor n becomes a fresh unknown value defined by the fact n * result, e.g. 3
         // * a.
         IntegerConstant newMultiplyConst = IntegerConstant.get(intType, constantValue);
         BinaryExpression newBinExpr = new BinaryExpression(BinaryOperator.TIMES, newMultiplyConst, result);

         BinaryExpressionFact newFact = simState.createBinaryExpressionFact(simState.createUnknownValue(), newBinExpr);
         return new ArithmeticOperationResult(newFact);
      }
   }

   /**
    * @param simCtx The simulation context.
    * @return <code>true</code> if current path element is a definition of a variable of a floating point type.
    */
   private boolean isAssignmentToFloatingPointType(ISimulationContext simCtx) {
      // Division-based rewrites depend on this check, because with integer truncation (a / b) * b
      // is not a.
      IPathElement pathElement = simCtx.getCurrentElement().getPathElement();
      if (!(pathElement instanceof ISingleDefinition)) {
         return false;
      }
      ILValue defVar = ((ISingleDefinition) pathElement).getDefinedVariable();
      return defVar != null && UModelGeneralType.isFloatingPointType(defVar.getType());
   }

   /**
    * Processes binary expression <i>(a + a) + a</i>.
    * 
    * @param simulationContext The simulation context.
    * @param binExprFact A binary expression fact <i>a + a</i> to process.
    * @param opValue The original value of an arithmetic operation. Usually is the left-hand side of the fact.
    * @param second The second operand of an arithmetic operation <i>(a + a) + a</i>. Usually is <i>a</i>.
    * @return Calculation result. Can be <code>null</code> if result is unknown.
    */
   private ArithmeticOperationResult processBinaryExprPlusAndPlus(ISimulationContext simulationContext, BinaryExpressionFact binExprFact,
      UnknownValue opValue, Value second) {
      SimulationState simState = simulationContext.getSimulationState();

      // Expression has format x + a or a + x
      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();

      /* Case: <i>(a + a) + a</i>, where <i>a + a</i> is the fact for the operation value */
      if (factFirstOperand.equals(factSecondOperand) && factFirstOperand.equals(second)) {
         if (factLhs.equals(opValue)) {
            /* Create a fact for result value which is an unknown value associated with an expression <i>3a<i>, e.g. <i>b=3a</i> */
            IntegerConstant newMultiplyConst = UConstant.get(BigInteger.valueOf(3), simulationContext.getLanguageDialect());
            BinaryExpression newBinExpr = new BinaryExpression(BinaryOperator.TIMES, newMultiplyConst, factFirstOperand);
            BinaryExpressionFact newFact = simState.createBinaryExpressionFact(simState.createUnknownValue(), newBinExpr);

            return new ArithmeticOperationResult(newFact);
         }
      }
      return null;
   }

   /**
    * Processes binary expression <i>(c * a) - a</i>, where <i>c</i> is an integer constant.
    * 
    * @param simulationContext The simulation context.
    * @param binExprFact A binary expression fact <i>c * a</i> to process.
    * @param opValue The original value of an arithmetic operation. Usually is the left-hand side of the fact.
    * @param second The second operand of an arithmetic operation <i>(c * a) - a</i>. Usually is <i>a</i>.
    * @param bInverted Indicates if the analysed arithmetic operation is inverted.
    * @return Calculation result. Can be <code>null</code> if result is unknown.
    */
   private ArithmeticOperationResult processBinaryExprTimesAndMinus(ISimulationContext simulationContext, BinaryExpressionFact binExprFact, UnknownValue opValue,
      Value second, boolean bInverted) {
      /* Possible formats of <i>a * c - a</i> expression: */
      /* Case, e.g. a * 2 - a: */
      Value factLhs = binExprFact.getLeftHandSide();
      Pair<IntegerConstant, Value> factOperands = findConstAndNonConstOperand(binExprFact.getExpression());
      if (factOperands == null) {
         return null;
      }

      if (opValue.equals(factLhs) && factOperands.getSecond().equals(second)) {
         // The fact x = c * a with the operation x - a gives (c - 1) * a. For c = 5 that is 4 * a;
         // when inverted (a - x) it is -4 * a.
         BigInteger newMultiplyValue = factOperands.getFirst().getValue().subtract(BigInteger.valueOf(1));
         if (bInverted) {
            newMultiplyValue = newMultiplyValue.negate();
         }

         return createTimesArithmeticOperationResult(simulationContext, newMultiplyValue, second);
      }
      /* Case, e.g. opValue - second, where opValue = c1 * x and second = c2 * x: */
      if (factLhs.equals(opValue) && second instanceof UnknownValue) {
         for (IFact f : simulationContext.getSimulationState().getFacts((UnknownValue) second)) {
            if (f instanceof BinaryExpressionFact) {
               BinaryExpressionFact binExprFactForOperand2 = (BinaryExpressionFact) f;

               // A fact recorded for second may have a different value on its left-hand side; only
               // facts that define second are used.
               if (!binExprFactForOperand2.getLeftHandSide().equals(second)) {
                  continue;
               }
               if (binExprFactForOperand2.getExpression().getOperator().equals(BinaryOperator.TIMES)) {
                  Pair<IntegerConstant, Value> factOperandsForOperand2 = findConstAndNonConstOperand(binExprFactForOperand2.getExpression());
                  if (factOperandsForOperand2 == null) {
                     continue;
                  }

                  if (factOperands.getSecond().equals(factOperandsForOperand2.getSecond())) {
                     // The constants are narrowed with intValue() before subtracting, so values
                     // outside the int range wrap.
                     int newMultiplyConstValue =
                        factOperands.getFirst().getValue().intValue() - factOperandsForOperand2.getFirst().getValue().intValue();
                     if (bInverted) {
                        newMultiplyConstValue = -newMultiplyConstValue;
                     }

                     return createTimesArithmeticOperationResult(simulationContext, BigInteger.valueOf(newMultiplyConstValue),
                        factOperands.getSecond());
                  }
               }
            }
         }
      }
      return null;
   }

   /**
    * Processes binary expressions like <i>a * 2 + a</i> or <i>2 * a + a</i>.
    * 
    * @param simulationContext The simulation context.
    * @param binExprFact A binary expression fact to process.
    * @param opValue The original value of an arithmetic operation. Usually is <i>a</i>.
    * @param second The second operand of an arithmetic operation. Usually is <i>a</i>.
    * @return Calculation result. Can be <code>null</code> if result is unknown.
    */
   private ArithmeticOperationResult processBinaryExprTimesAndPlus(ISimulationContext simulationContext, BinaryExpressionFact binExprFact,
      UnknownValue opValue, Value second) {
      /* Possible formats of <i>a * 2 + a</i> expression: */
      /*
       * Case, e.g. a * 2 + a, where opValue is a:
       */
      Value factLhs = binExprFact.getLeftHandSide();
      Pair<IntegerConstant, Value> factOperands = findConstAndNonConstOperand(binExprFact.getExpression());
      if (factOperands == null) {
         return null;
      }

      IntegerConstant multiplyConst = factOperands.getFirst();
      Value multipledValue = factOperands.getSecond();

      /*
       * Case, e.g. opValue + opValue, where opValue is a:
       */
      if (opValue.equals(second) && opValue.equals(multipledValue) && multiplyConst.getValue().intValue() == 2) {
         return new ArithmeticOperationResult(factLhs);
      }
      /*
       * Case, e.g. opValue + actualSecond, where opValue is a or b:
       */
      if (factLhs.equals(opValue) && multipledValue.equals(second)) {
         // x = c * a with x + a gives (c + 1) * a. For c = 2 that is 3 * a.
         int newMultiplyConstValue = multiplyConst.getValue().intValue() + 1;

         return createTimesArithmeticOperationResult(simulationContext, BigInteger.valueOf(newMultiplyConstValue), second);
      }
      /* Case, e.g. opValue + second, where opValue = c1 * x and second = c2 * x: */
      else if (factLhs.equals(opValue) && second instanceof UnknownValue) {
         for (IFact f : simulationContext.getSimulationState().getFacts((UnknownValue) second)) {
            if (f instanceof BinaryExpressionFact) {
               BinaryExpressionFact binExprFactForOperand2 = (BinaryExpressionFact) f;

               if (!binExprFactForOperand2.getLeftHandSide().equals(second)) {
                  continue;
               }
               if (binExprFactForOperand2.getExpression().getOperator().equals(BinaryOperator.TIMES)) {
                  Pair<IntegerConstant, Value> factOperandsForOperand2 = findConstAndNonConstOperand(binExprFactForOperand2.getExpression());
                  if (factOperandsForOperand2 == null) {
                     continue;
                  }
                  if (factOperands.getSecond().equals(factOperandsForOperand2.getSecond())) {
                     // x = c1 * v and y = c2 * v give x + y = (c1 + c2) * v. For 2 * v + 3 * v
                     // that is 5 * v. The ints can overflow.
                     int newMultiplyConstValue =
                        factOperands.getFirst().getValue().intValue() + factOperandsForOperand2.getFirst().getValue().intValue();

                     return createTimesArithmeticOperationResult(simulationContext, BigInteger.valueOf(newMultiplyConstValue),
                        factOperands.getSecond());
                  }
               }
            }
         }
      }
      return null;
   }

   /**
    * Processes binary expressions like <i>(a + a) * 2</i>.
    * 
    * @param simulationContext The simulation context.
    * @param binExprFact A binary expression fact <i>a + a</i> to process.
    * @param opValue The original value of an arithmetic operation.
    * @param second The second operand of an arithmetic operation.
    * @return Calculation result. Can be <code>null</code> if result is unknown.
    */
   private ArithmeticOperationResult processBinaryExprPlusAndTimes(ISimulationContext simulationContext, BinaryExpressionFact binExprFact,
      UnknownValue opValue, Value second) {
      /* One of the operands of the multiplication must be an integer constant: */

      Pair<IntegerConstant, Value> constAndNonConstOperands = findConstAndNonConstOperand(opValue, second);
      // Here opValue is unknown, so in practice second must be the integer constant.
      if (constAndNonConstOperands == null) {
         return null;
      }

      /*
       * Case, e.g. a * 2, where the fact is x = a + a, so the result is x:
       */
      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();

      IntegerConstant multiplyConst = constAndNonConstOperands.getFirst();
      Value multipledValue = constAndNonConstOperands.getSecond();

      // Only x = a + a with a * 2 is recognised, and the result is the existing x; other
      // multipliers give null.
      if (factFirstOperand.equals(factSecondOperand) && factFirstOperand.equals(multipledValue)) {
         if (multiplyConst.getValue().intValue() == 2) {
            return new ArithmeticOperationResult(factLhs);
         }
      }
      return null;
   }

   /**
    * Processes binary expression <i>(a + b) - b</i> or <i>(a + b) - a</i>.
    * 
    * @param simulationContext The simulation context.
    * @param binExprFact A binary expression fact <i>a + b</i> to process.
    * @param opValue The original value of an arithmetic operation. Usually is the left-hand side of the fact.
    * @param second The second operand of an arithmetic operation <i>(a + b) - b</i>. Usually is <i>b</i>.
    * @param inverted Indicates if the analysed arithmetic operation is inverted.
    * @return Calculation result. Can be <code>null</code> if result is unknown.
    */
   private ArithmeticOperationResult processBinaryExprPlusAndMinus(ISimulationContext simulationContext, BinaryExpressionFact binExprFact,
      UnknownValue opValue, Value second, boolean inverted) {
      /* Possible formats of (a + b) - second expressions: */
      /*
       * Case, e.g. a + b - b or b + a - b, where opValue = a + b or b + a and second is b:
       */
      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();

      Value result = null;
      if (factLhs.equals(opValue)) {

         // x = p + q: x - q gives p, and x - p gives q. If p equals q, the second check wins, with
         // the same result.
         if (factFirstOperand.equals(second)) {
            result = factSecondOperand;
         }
         if (factSecondOperand.equals(second)) {
            result = factFirstOperand;
         }
      }
      if (result != null) {
         // When inverted the operation was second - x, so the remainder is negated, e.g. q - (p +
         // q) = -p.
         return inverted ? negate(simulationContext, result) : new ArithmeticOperationResult(result);
      }
      return null;
   }

   /**
    * Processes binary expression <i>a / b * b</i>, where the result is of a floating point type.
    * 
    * @param simulationContext The simulation context.
    * @param binExprFact A binary expression fact <i>a / b</i> to process.
    * @param opValue The original value of an arithmetic operation.
    * @param second The other operand of an arithmetic operation <i>a / b * b</i>.
    * @return Calculation result. Can be <code>null</code> if result is unknown.
    */
   private ArithmeticOperationResult processBinaryExprDivideAndTimes(ISimulationContext simulationContext, BinaryExpressionFact binExprFact,
      UnknownValue opValue, Value second) {
      /* Analysis is not applicable for integer values, so we will analyse only floating point types: */
      if (!isAssignmentToFloatingPointType(simulationContext)) {
         return null;
      }

      /* Possible formats of (opValue / a) * b expressions: */
      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();

      /*
       * Case, e.g. a / b * b, where one of opValue and second is the fact a / b and the other is b:
       */
      if (opValue.equals(factLhs) && factSecondOperand.equals(second) || second.equals(factLhs) && factSecondOperand.equals(opValue)) {

         return new ArithmeticOperationResult(factFirstOperand);
      }
      return null;
   }

   /**
    * Processes binary expression <i>a * b / b</i> or <i>a * b / a</i>, where the result is of a floating point type.
    * 
    * @param simulationContext The simulation context.
    * @param binExprFact A binary expression fact <i>a * b</i> to process.
    * @param opValue The original value of an arithmetic operation. Usually is the left-hand side of the fact.
    * @param second The divisor of an arithmetic operation <i>a * b / b</i>. Usually is <i>b</i>.
    * @return Calculation result. Can be <code>null</code> if result is unknown.
    */
   private ArithmeticOperationResult processBinaryExprTimesAndDivide(ISimulationContext simulationContext, BinaryExpressionFact binExprFact,
      UnknownValue opValue, Value second) {
      /* Analysis is not applicable for integer values, so we will analyse only floating point types: */
      if (!isAssignmentToFloatingPointType(simulationContext)) {
         return null;
      }
      /* Possible formats of (opValue * second) / second expressions: */
      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();

      /*
       * Case, e.g. opValue / c, where opValue = b * c or opValue = c * b:
       */
      if (factLhs.equals(opValue) && factFirstOperand.equals(second)) {
         return new ArithmeticOperationResult(factSecondOperand);
      }
      else if (factLhs.equals(opValue) && factSecondOperand.equals(second)) {
         return new ArithmeticOperationResult(factFirstOperand);
      }
      return null;
   }

   /**
    * Processes binary expression <i>(a - b) - a</i>.
    * 
    * @param simulationContext The simulation context.
    * @param binExprFact A binary expression fact <i>a - b</i> to process.
    * @param opValue The original value of an arithmetic operation. Usually is the left-hand side of the fact.
    * @param second The other operand of an arithmetic operation <i>(a - b) - a</i>. Usually is <i>a</i>.
    * @param inverted Indicates if the analysed arithmetic operation is inverted.
    * @return Calculation result. Can be <code>null</code> if result is unknown.
    */
   private ArithmeticOperationResult processBinaryExprMinusAndMinus(ISimulationContext simulationContext, BinaryExpressionFact binExprFact,
      UnknownValue opValue, Value second, boolean inverted) {

      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();

      /*
       * Case, e.g. opValue - a, where opValue = a - b and a is second:
       */
      if (factLhs.equals(opValue) && factFirstOperand.equals(second)) {
         // x = a - b: x - a = -b, while the inverted a - x = b.
         if (inverted) {
            return new ArithmeticOperationResult(factSecondOperand);
         }
         return negate(simulationContext, factSecondOperand);
      }
      return null;
   }

   /**
    * Processes binary expressions like <i>(a - b) + b</i>.
    * 
    * @param simulationContext The simulation context.
    * @param binExprFact A binary expression fact (e.g. <i>a - b</i>) to process.
    * @param opValue The original value of an arithmetic operation. Usually is the left-hand side of the fact.
    * @param second The other operand of an arithmetic operation <i>(a - b) + b</i>. Usually is <i>b</i>.
    * @return Calculation result. Can be <code>null</code> if result is unknown.
    */
   private ArithmeticOperationResult processBinaryExprMinusAndPlus(ISimulationContext simulationContext, BinaryExpressionFact binExprFact,
      UnknownValue opValue, Value second) {
      /* Possible formats of (a - second) + second expressions: */
      Value factLhs = binExprFact.getLeftHandSide();
      Value factFirstOperand = binExprFact.getExpression().getFirstOperand();
      Value factSecondOperand = binExprFact.getExpression().getSecondOperand();

      /*
       * Case, e.g. a - b + b, where b is second:
       */
      if (factLhs.equals(opValue) && factSecondOperand.equals(second)) {
         return new ArithmeticOperationResult(factFirstOperand);
      }
      return null;
   }

   /**
    * Processes unary expressions like <i>-a + a</i>.
    * 
    * @param simulationContext The simulation context.
    * @param unExprFact A unary expression fact (e.g. <i>-a</i>) to process.
    * @param opValue The original value of an arithmetic operation.
    * @param second The other operand of an arithmetic operation <i>-a + second</i>.
    * @return Calculation result, e.g. 0. Can be <code>null</code> if result is unknown.
    */
   private ArithmeticOperationResult processUnaryExprMinusAndPlus(ISimulationContext simulationContext, UnaryExpressionFact unExprFact, UnknownValue opValue,
      Value second) {
      /* Possible formats of -a + a or a + -a expressions: */
      Value factLhs = unExprFact.getLeftHandSide();
      Value unaryOperand = unExprFact.getOperand();

      /*
       * Case, e.g. -a + a, where a is unaryOperand:
       */
      if (factLhs.equals(opValue) && second.equals(unaryOperand)) {
         IntegerConstant interConstant = UConstant.getZero(simulationContext.getLanguageDialect());
         return new ArithmeticOperationResult(interConstant);
      }
      else if (factLhs.equals(second) && opValue.equals(unaryOperand)) {
         IntegerConstant interConstant = UConstant.getZero(simulationContext.getLanguageDialect());
         return new ArithmeticOperationResult(interConstant);
      }
      return null;
   }
}
