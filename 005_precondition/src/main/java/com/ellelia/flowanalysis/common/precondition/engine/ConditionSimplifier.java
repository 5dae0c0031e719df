package com.ellelia.flowanalysis.common.precondition.engine;

import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.precondition.argument.ComplexArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.TypedArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgumentCreator;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionBinaryOperator;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperator;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.flowanalysis.common.precondition.condition.operator.UConditionOperator;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

/**
 * Simplifies conditions, transforming conditions into simpler conditions.
 * The algorithm:
 * 		1. Check condition for comparison pattern.
 * 		2. If pattern matches -- transform condition into simpler condition.
 * 		3. If there was transformation then try to simplify the new condition again(recursively).
 * 
 * Comparison patterns:
 * - EQUAL TRUE / FALSE:
 * 		CC == TRUE -> CC
 * 		CC == FALSE -> !CC
 * where: 
 * - CC represents complex condition(another comparison)
 * 	 or pointer type argument,
 * 
 * - COMPARISON OPERATOR(">", ">=", ...):
 * 		C == 0 -> !C
 * 		C != 0 -> C
 * where:
 * - C represents comparison condition
 * 
 * - INSTANCE OF with both real types known:
 * 		REAL TYPE 1 instanceof REAL TYPE 2 -> <arg> != NULL if
 * 			REAL TYPE 2 is assignable from REAL TYPE 1. Resulting simplified
 * 			conditions represents TRUE result.
 */
public class ConditionSimplifier {
	
	/**
	 * Condition that is a subject of this object.
	 */
	private Condition _condition;
	/**
	 * Preconditions rule settings.
	 */
	private IPreconditionSettings _settings;
	
	
	/**
	 * The given condition is mutated in place by tryToSimplify; it is not copied.
	 */
	public ConditionSimplifier(Condition condition, IPreconditionSettings settings) {
		_condition = condition;
		_settings = settings;
	}
	
	
	//////////////////////////
	////////// PUBLIC
	//////////////////////////
	
	
	/**
	 * Tries to simplify the condition and stores result inside that condition.
	 * Condition is simplified in case that one of the simplification patterns is
	 * met (<i>CC == TRUE</i>, <i>C == TRUE</i>, <i>C==0</i>, etc.).
	 * Note: this method is reentrant and if it succeeds to simplify condition,
	 * entry condition is replaced with simplified condition and 'tryToSimplify'
	 * method invoked on this new object to check if newly created object is not
	 * simplifiable for the second time.
	 */
	public void tryToSimplify() {
		// try to simplify condition
		Condition simplifiedCondition = simplifyCondition();
		// result != null
		if (simplifiedCondition != null) {
			// set simplified condition
			_condition.set(simplifiedCondition);
			// try again to simplify condition
			new ConditionSimplifier(_condition, _settings).tryToSimplify();
		}
	}


	//////////////////////////
	////////// PRIVATE
	//////////////////////////
	
	
	/**
	 * Tries to simplify a condition. Simplification works in case if the condition
	 * fulfills simplification patterns and returns simplified condition.
	 * Otherwise method returns null.
	 * @return simplified condition or null if method condition
	 * doesn't fulfill simplification patterns.
	 */
	private Condition simplifyCondition() {
		// Condition operator
		ConditionOperator operator = _condition.getConditionOperator();
		// The instanceof operator is checked first, so it never reaches the binary-operator
		// patterns.
		if (operator.equals(ConditionOperatorFactory.INSTANCEOF)) {
			return simplifyInstanceofCondition();
		}
		if (operator instanceof ConditionBinaryOperator) {
			return simplifyBinaryOperatorCondition(((ConditionBinaryOperator) operator).getBinaryOperator());
		}
		// other operators are not simplified
		return null;
	}

	/**
	 * Simplification of <i>REAL TYPE 1 instanceof REAL TYPE 2 -> <arg> != NULL</i>
	 * condition pattern.
	 * @return simplified condition or null if there is no simplification pattern.
	 * Simplified condition represents TRUE result.
	 */
	private Condition simplifyInstanceofCondition() {
		// first argument <arg>
		Argument first = _condition.getFirstArgument();
		// second argument
		Argument second = _condition.getSecondArgument();
		// argument types
		IModelGeneralType firstGeneralType;
		IModelGeneralType secondGeneralType;
		// Untyped arguments leave their type null, and then no simplification is done.
		firstGeneralType = first instanceof TypedArgument ? ((TypedArgument) first).getType() : null;
		secondGeneralType = second instanceof TypedArgument ? ((TypedArgument) second).getType(): null;
		// argument real types
		IModelType firstType = firstGeneralType != null ? firstGeneralType.getSimpleType() : null;
		IModelType secondType = secondGeneralType != null ? secondGeneralType.getSimpleType() : null;
		// A null is returned when either real type is unknown or the types are not assignable, so
		// the condition stays unchanged.
		if (firstType != null && secondType != null) {
			// check if simplification patterns match
			if (secondType.isAssignableFrom(firstType)) {
				// When assignability holds, the test reduces to a null check; for example, with
				// String instanceof Object the condition becomes arg != null.
				return new Condition(first, _settings.getNullReferenceArgument(), ConditionOperatorFactory.NOT_EQUAL, _condition.getSourceLocation());
			}
		}
		return null;
	}

	/**
	 * Checks simplification pattern for binary operator condition.
	 * @param binOperator binary operator.
	 * @return simplified condition or null if simplification pattern not matched.
	 */
	private Condition simplifyBinaryOperatorCondition(BinaryOperator binOperator) {
		// first argument
		Argument first = _condition.getFirstArgument();
		// second argument
		Argument second = _condition.getSecondArgument();
		// The checks run in a fixed order; a condition that matches more than one pattern, such as
		// TRUE == FALSE, takes the first match.
		if ((UArgument.isTrueConstant(first) && binOperator.equals(BinaryOperator.EQUAL))) { // CC == TRUE
			return simplifyEqualTrueCondition(second);
		}
		if ((UArgument.isTrueConstant(second) && binOperator.equals(BinaryOperator.EQUAL))) { // CC == TRUE
			return simplifyEqualTrueCondition(first);
		}
		if ((UArgument.isFalseConstant(first) && binOperator.equals(BinaryOperator.EQUAL))) { // CC == FALSE
			return simplifyEqualFalseCondition(second);
		}
		if ((UArgument.isFalseConstant(second) && binOperator.equals(BinaryOperator.EQUAL))) { //CC == FALSE
			return simplifyEqualFalseCondition(first);
		}
		// A not-equal against TRUE is handled as an equal against FALSE, and a not-equal against
		// FALSE as an equal against TRUE.
		if ((UArgument.isTrueConstant(first) && binOperator.equals(BinaryOperator.NOT_EQUAL))) {
			return simplifyEqualFalseCondition(second);
		}
		if ((UArgument.isTrueConstant(second) && binOperator.equals(BinaryOperator.NOT_EQUAL))) {
			return simplifyEqualFalseCondition(first);
		}
		if ((UArgument.isFalseConstant(first) && binOperator.equals(BinaryOperator.NOT_EQUAL))) {
			return simplifyEqualTrueCondition(second);
		}
		if ((UArgument.isFalseConstant(second) && binOperator.equals(BinaryOperator.NOT_EQUAL))) {
			return simplifyEqualTrueCondition(first);
		}
		// C compared with zero pattern
		// e.g. a > b == 0  or a > b != 0
		// C == 0 -> !C      C != 0 -> !(!C)
		if (first instanceof ComplexArgument
				&& UConditionOperator.isComparisonOperator(((ComplexArgument) first).getOperator())
				&& UArgument.isZeroConstant(second)) {
			// For example, (a > b) == 0 becomes a <= b through operator inversion, and (a > b) !=
			// 0 becomes a > b.
			if (binOperator.equals(BinaryOperator.EQUAL)) {
				return simplifyEqualFalseCondition(first);
			} else if (binOperator.equals(BinaryOperator.NOT_EQUAL)) {
				return simplifyEqualTrueCondition(first);
			}
		}
		return null;
	}
	
	/**
	 * Checks <i>CC == TRUE</i> and <i>C == TRUE</i> comparison pattern.
	 * @param argument Complex condition argument or comparison condition argument (, pointer) <i>CC</i>.
	 * @return simplified condition or null if complex condition doesn't match <i>CC</i> pattern.
	 */
	private Condition simplifyEqualTrueCondition(Argument argument) {
		// complex condition
		if (argument instanceof ComplexArgument) {
			ComplexArgument binOpArg = (ComplexArgument) argument;
			// The inner comparison replaces the outer one directly: (x < y) == TRUE becomes x < y.
			return new Condition(binOpArg.getFirst(), binOpArg.getSecond(), binOpArg.getOperator(), _condition.getSourceLocation());
		}
		// pointer
		if (UArgument.isPointerType(argument)) {
			Argument first = argument;
			// A pointer compared with TRUE becomes a non-zero test, p != 0.
			Argument second = UArgumentCreator.createZeroIntConstArgument(_settings);
			return new Condition(first, second, ConditionOperatorFactory.NOT_EQUAL, _condition.getSourceLocation());
		}
		return null;
	}
	
	/**
	 * Checks <i>CC == FALSE</i> comparison pattern.
	 * @param argument Complex condition argument or pointer.
	 * @return simplified condition or null if complex condition doesn't match <i>CC</i> pattern.
	 */
	private Condition simplifyEqualFalseCondition(Argument argument) {
		// complex condition
		if (argument instanceof ComplexArgument) {
			ComplexArgument binOpArg = (ComplexArgument) argument;			
			ConditionOperator invertedOperator =  binOpArg.getOperator().invert();
			// An operator that cannot be inverted returns null, and the condition is left as it
			// is.
			if (invertedOperator == null) {
				return null;
			}
			return new Condition(binOpArg.getFirst(), binOpArg.getSecond(), invertedOperator, _condition.getSourceLocation());
		}
		// pointer
		if (UArgument.isPointerType(argument)) {
			Argument first = argument;
			Argument second = UArgumentCreator.createZeroIntConstArgument(_settings);
			// A pointer compared with FALSE becomes p == 0.
			return new Condition(first, second, ConditionOperatorFactory.EQUAL, _condition.getSourceLocation());
		}
		return null;
	}

}
