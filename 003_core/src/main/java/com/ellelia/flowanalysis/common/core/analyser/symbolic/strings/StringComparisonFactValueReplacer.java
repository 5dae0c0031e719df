/*
 * Keeps the result of a string comparison fact (equal to zero when the strings are equal)
 * consistent with what the simulation knows. onFactChanged looks for an assertion that the result
 * is not zero. If one string length is the constant zero, the other length must then be greater
 * than zero, and a constant zero there makes the fact erroneous. It then fixes the result to 0 for
 * identical string operands, or to 1 for two different string constants. replaceLeftHandSide works
 * the other way: once the result becomes a constant, it records whether the first two operands are
 * equal or not.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.ErroneousFactException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFactValueReplacer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;

import java.math.BigInteger;

/**
 * 
 * Fact value replacer to simulate value returning from some language method equivalent of strcmp(s1,s2).
 * 
 */
public class StringComparisonFactValueReplacer extends NAryExpressionFactValueReplacer {
	
	/**
	 * Operand positions in the comparison expression: the two strings come first, then their two
	 * lengths.
	 */
	public static final int STRING1 = 0;
	public static final int STRING2 = 1;
	public static final int LENGTH1 = 2;
	public static final int LENGTH2 = 3;
	
	public StringComparisonFactValueReplacer(Modifications replacements, NAryExpressionFact fact, ISimulationContext context) {
		super(replacements, fact, context);
	}
	
	@Override
	protected void onFactChanged() {
		NAryExpressionFact fact = getFact();

		// The cast requires the fact's result to still be an unknown value when this runs.
		UnknownValue lhs = (UnknownValue) fact.getLeftHandSide(); 
		Value[] operands = fact.getExpression().getOperands();

		SimulationState simulationState = getSimulationState();
		// Only assertions of the form "result != 0" matter here: a not-equal assertion whose first
		// operand is the result and whose second is integer zero.
		for (IFact assertionCandidate : simulationState.getFacts(lhs)) {
			if (!(assertionCandidate instanceof NotEqualAssertion)) {	
				continue;
			}
			
			NotEqualAssertion assertion = (NotEqualAssertion) assertionCandidate;
			if (!assertion.getFirstOperand().equals(lhs)) {	
				continue;
			}
			
			Value secondOperand = assertion.getSecondOperand();
			if (!isZero(secondOperand)) {	
				continue;
			}
			
			Value length1 = operands[LENGTH1];
			Value length2 = operands[LENGTH2];
			
			if (isZero(length1)) {
				// The first length is zero. If the other is a nonzero constant, the nonzero assertion
				// is consistent; if it is zero too, the fact is rejected. Other values fall through
				// to the inequality assertion.
				if (length2 instanceof Constant) {	
					if (isZero(length2)) {
						// ! strcmp(s1,s2)==0 => s1.length == 0  =>  s2.length != 0
						throw new ErroneousFactException("Assertion failure: strcmp(s1,s2)!=0 & s1.length==0 => s2.length != 0");
					}
				} else {
					// Here length1 is zero, so asserting length2 > length1 states that s2 is
					// non-empty. The notification lets facts that depend on length2 react to the
					// new bound.
					simulationState.assertInequality(getContext(), length2, length1, InequalityOperator.GREATER_THAN);
					// The cast assumes length2 is an UnknownValue whenever it is not a constant.
					simulationState.notifyInequalitiesGraphUpdated(_replacements, (UnknownValue) length2, getContext());
				}
			} else if (isZero(length2)) {
				// Mirror of the case above, with the roles of the two lengths swapped.
				if (length1 instanceof Constant) {	
					if (isZero(length1)) {
						// ! strcmp(s1,s2)==0 => s2.length == 0  =>  s1.length != 0
						throw new ErroneousFactException("Assertion failure: strcmp(s1,s2)!=0 & s2.length==0 => s1.length != 0");
					}
				} else {
					simulationState.assertInequality(getContext(), length1, length2, InequalityOperator.GREATER_THAN);
					simulationState.notifyInequalitiesGraphUpdated(_replacements, (UnknownValue) length1, getContext());
				}
			} else {	
				// ! strcmp(s1,s2)==0 => s1.length != 0 & s2.length != 0 
				continue;
			}
			
			// The scan stops after the first assertion that applied a length rule.
			break;
		}
		
		// Identical operands, such as one unknown string compared with itself, always give result
		// 0, whatever the scan found.
		if (operands[STRING1].equals(operands[STRING2])) {
			addReplacement(lhs, getLhsValue(true));
		} else if (operands[STRING1] instanceof StringConstant && operands[STRING2] instanceof StringConstant) {
			// Two different constants give 1, not the sign of their ordering.
			addReplacement(lhs, getLhsValue(false));
		}
	}
	
	@Override
	protected final void replaceLeftHandSide(Value newValue) {
		NAryExpressionFact fact = getFact();
		
		NAryExpression expression = fact.getExpression();	
		
		// Only an unknown first operand can be replaced or constrained, so any other operand
		// leaves the fact unchanged.
		if (! (expression.getOperands()[0] instanceof UnknownValue)) {
			return;
		} 
		
		UnknownValue operand1 = (UnknownValue) expression.getOperands()[0];	
		Value operand2 = expression.getOperands()[1];
		
		if (newValue instanceof UnknownValue) {  //no new information really
			fact.setLeftHandSide(newValue);
		} else if (areEqual((Constant)newValue)) {  
			addReplacement(operand1, operand2);
		} else {
			if (operand2 instanceof BooleanConstant) {
				// A boolean second operand has only one other value, so the nonzero case resolves
				// to its negation.
				addReplacement(operand1, ((BooleanConstant)operand2).negate());
			} else {
				getSimulationState().assertNotEquality(getContext(), operand1, operand2, _replacements);
			}
			
			// After a nonzero result is recorded as a replacement or an inequality, the fact has
			// nothing left to add.
			setShouldBeRemoved();
		}
	}
	
	/**
	 * Checks whether the two operands are equal under the tested logical expression, given lhs value. 
	 */
	private static boolean areEqual(Constant lhsConstant) {
		// The cast requires a constant result to be an integer constant.
		return UConstant.isZero((IntegerConstant) lhsConstant);
	}
	
	/**
	 * Returns the replacement value for the left-hand side of the fact, depending on whether the operands are equal.
	 */
	protected Constant getLhsValue(boolean areEqual) {
		// For example, equal operands give the constant 0 in the context's language dialect, and
		// unequal operands give 1.
		return UConstant.get(
			areEqual ? 
				BigInteger.ZERO :
				BigInteger.ONE,
			getContext().getLanguageDialect());	
	}
	
	private static boolean isZero(Value value) {
		// Unknown values never count as zero here, even when they might hold zero.
		return value instanceof IntegerConstant && ((IntegerConstant) value).getValue().intValue() == 0;
	}
}
