/*
 * Represents a binary expression of two arguments joined by a condition operator. Presentation and
 * kind strings are built as left operand, operator, right operand. The whole expression is wrapped
 * in parentheses once updateParenthesesIfNeeded sets the flag, and any operand that is a unary
 * minus is wrapped too. The lexicographic-first presentation is computed lazily and cached until
 * an operand setter clears it. Cloning deep-copies both operands through the shared clone map and
 * reuses the operator.
 */
package com.ellelia.flowanalysis.common.precondition.argument;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.MinusUnaryOperatorArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperator;
import com.ellelia.flowanalysis.common.precondition.utils.UPrecondition;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Represents an argument pair combined with an operator. This kind of item is created in place of definitions, when the program
 * defines a variable using some expression, i.e.: i = a * b
 *
 */
public class ComplexArgument extends VariableDescriptionArgument {
	private Argument _first;
	private Argument _second;
	private ConditionOperator _operator;

	/**
	 * This flag is only ever turned on, by updateParenthesesIfNeeded, and it wraps both the
	 * presentation and the kind strings.
	 */
	private boolean _bShouldUseParens = false;

	/**
	 * A null value means the lexicographic presentation has not yet been computed for the current
	 * operands.
	 */
	private String _sLexicographicFirstPresentation = null;

	public ComplexArgument(Argument first, Argument second, ConditionOperator operator) {
		_first = first;
		_second = second;
		_operator = operator;
	}

	public Argument getFirst() {
		return _first;
	}

	public Argument getSecond() {
		return _second;
	}

	public ConditionOperator getOperator() {
		return _operator;
	}

	public void setFirst(Argument first) {
		_first = first;
		// The cached text is derived from both operands, so it would be stale after one is
		// replaced.
		_sLexicographicFirstPresentation = null;
	}

	public void setSecond(Argument second) {
		_second = second;
		_sLexicographicFirstPresentation = null;
	}

	/**
	 * Only a strictly positive comparison against the enclosing operator sets the flag. An equal
	 * or lower operator leaves the flag unchanged, and a flag set earlier is never reset.
	 */
	public void updateParenthesesIfNeeded(ConditionOperator outerOperator) {
		int comparingResult = _operator.compareTo(outerOperator);
		if (comparingResult > 0) {
			_bShouldUseParens = true;
		}
	}

	@Override
	public ComplexArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException {
		// Both operands go through the clone map, so an operand shared elsewhere maps to one copy.
		// The new object starts with the parenthesis flag off and an empty cache.
		return new ComplexArgument(UDeepCloning.getClone(clones, _first),
				UDeepCloning.getClone(clones, _second), _operator);
	}

	@Override
	public String getPresentation() {

		final StringBuilder kindBuilder = new StringBuilder();

		kindBuilder.append(getArgumentPresentation(_first));

		kindBuilder.append(_operator.getPresentation());

		kindBuilder.append(getArgumentPresentation(_second));

		// Example: operands presented as a and b with an operator presented as * give "a*b", or
		// "(a*b)" once the flag is set.
		if (_bShouldUseParens) {
			kindBuilder.insert(0, "(");
			kindBuilder.append(")");
		}

		return kindBuilder.toString();
	}

	@Override
	public String getName() {
		return getPresentation();
	}

	/**
	 * An operand that is a MinusUnaryOperatorArgument gets its presentation wrapped in parentheses
	 * inside this expression; other operands are used as they are.
	 */
	private String getArgumentPresentation(Argument argument) {
		StringBuilder sb = new StringBuilder();
		sb.append(argument.getPresentation());
		if (shouldUseParensInArgument(argument)) {
			sb.insert(0, "(");
			sb.append(")");
		}
		return sb.toString();
	}

	@Override
	public boolean isCorrect() {
		return _first.isCorrect() && _second.isCorrect();
	}

	@Override
	public Set<VariableDescriptionArgument> collectVarDescArguments() {
		// LinkedHashSet keeps the first operand's descriptions ahead of the second's, and it drops
		// any description found in both.
		final Set<VariableDescriptionArgument> result = new LinkedHashSet<>();
		result.addAll(_first.collectVarDescArguments());
		result.addAll(_second.collectVarDescArguments());
		return result;
	}

	@Override
	public boolean contains(Argument argument, boolean bConsiderParameters) {
		// Each operand is tested for direct equality before recursing, so a match at any depth
		// returns true; bConsiderParameters is only passed down.
		return _first.equals(argument)
				||
				_second.equals(argument)
				||
				_first.contains(argument, bConsiderParameters) || _second.contains(argument, bConsiderParameters);
	}

	@Override
	public boolean contains(ILValue value) {
		return _first.contains(value) || _second.contains(value);
	}

	@Override
	public String getKind() {
		final StringBuilder kindBuilder = new StringBuilder();
		// This mirrors getPresentation but uses each operand's kind with its parent instead of its
		// text, and it does not wrap unary minus operands.
		kindBuilder.append(UArgument.getKindWithParent(_first));
		kindBuilder.append(_operator.getPresentation());
		kindBuilder.append(UArgument.getKindWithParent(_second));
		if (_bShouldUseParens) {
			kindBuilder.insert(0, "(");
			kindBuilder.append(")");
		}
		return kindBuilder.toString();
	}

	private boolean shouldUseParensInArgument(Argument argument) {
		return argument instanceof MinusUnaryOperatorArgument;
	}

	@Override
	public String getVariableDescriptionType() {
		return "unknown"; //$NON-NLS-1$
	}

	@Override
	public void accept(IArgumentVisitor visitor) {
		visitor.visitComplexArgument(this);
	}

	@Override
	public int hashCode() {
		// Hash and equals both take first, operator and second in that order, so swapping the
		// operands gives a different argument even for a symmetric operator.
		return Objects.hash(_first, _operator, _second);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ComplexArgument)) {
			return false;
		}

		final ComplexArgument other = (ComplexArgument) obj;
		return _first.equals(other._first) && _operator.equals(other._operator) && _second.equals(other._second);
	}

	/**
	 * Cached on first call; setFirst and setSecond clear the cached value.
	 */
	@Override
	public String getLexicographicFirstPresentation() {
		if (_sLexicographicFirstPresentation != null) {
			return _sLexicographicFirstPresentation;
		}
		// UPrecondition computes this from the operator, both operands and the full current
		// presentation, which includes any parentheses set at this point.
		_sLexicographicFirstPresentation = UPrecondition.getLexicographicFirstPresentation(_operator, _first, _second,
				getPresentation());
		return _sLexicographicFirstPresentation;
	}
}
