/*
 * Resolves facts describing a copy of COUNT elements from a source into a destination, starting at
 * a begin index. The left-hand side is the destination after the copy. As operands become known,
 * it derives a result in one of two ways: a constant destination with a non-zero index is
 * concatenated with a constant source, and a copy from index 0 takes the whole source or a prefix
 * of it. A known result from a whole-source copy at index 0 is propagated back to an unknown
 * source. Removing the destination unknown puts the dialect's empty string in its place.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFunction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFactValueReplacer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.SimulationModelFunction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;

import java.math.BigInteger;

public class ReplacementFactValueReplacer extends NAryExpressionFactValueReplacer {

	/**
	 * Operand positions in the fact's expression.
	 */
	public static final int DESTINATION = 0;
	public static final int DESTINATION_BEGIN_INDEX = 1;
	public static final int SOURCE = 2;
	public static final int COUNT = 3;

	public ReplacementFactValueReplacer(Modifications replacements, NAryExpressionFact fact, ISimulationContext context) {
		super(replacements, fact, context);
	}

	@Override
	protected void onFactChanged() {
		NAryExpressionFact fact = getFact();
		Value[] operands = fact.getExpression().getOperands();
		Value source = operands[SOURCE];
		Value beginIndex = operands[DESTINATION_BEGIN_INDEX];
		Value count = operands[COUNT];
		Value dest = operands[DESTINATION];
		// The zero check selects the mode: a non-zero begin index with a constant destination is
		// treated as concatenation, and a zero begin index as a copy of the source's leading
		// elements.
		boolean beginIndexIsZero = UConstant.isZero(beginIndex);
		if (dest instanceof StringConstant) {
			// A constant destination is handled only with a non-zero index and a constant source;
			// every other case returns without adding a replacement.
			if (!beginIndexIsZero && source instanceof StringConstant) {
				Value result = UStringsSimulation.processConcatenation((StringConstant) dest, (StringConstant) source,
						count);
				if (result != null) {
					addReplacement((UnknownValue) fact.getLeftHandSide(), result);
				}
			}
			return;
		} else {
			if (beginIndexIsZero) {
				if (source instanceof IntegerConstant) {// a single numeric value is not split
					return;
				}
				// When COUNT equals the source's element count, the whole source is copied and the
				// result is the source itself. A constant source can still also receive the prefix
				// replacement below.
				if (UStringsSimulation.getElementsCount(source, getContext()).equals(count)) {
					addReplacement((UnknownValue) fact.getLeftHandSide(), source);
				}
				if (source instanceof StringConstant && count instanceof IntegerConstant) {
					StringConstant sourceConstant = (StringConstant) source;
					int endIndex = ((IntegerConstant) count).getValue().intValue();
					IFunction function = fact.getExpression().getFunction();
					SimulationModelDescriptor descriptor = ((SimulationModelFunction) function).getDescriptor();
					Value result;
					// With a trailing null, the last copied position holds the terminator. For
					// example, count 4 takes substring(0, 3) and appends TERMINATOR, whereas
					// without the trailing null substring(0, 4) is taken. A count of 0 leaves no
					// room for the terminator, so nothing is added.
					if (descriptor.shouldAddTrailingNullToResult()) {
						if (endIndex == 0) {
							return;
						}
						result = sourceConstant.substring(0, endIndex - 1).append(StringConstant.TERMINATOR);
					} else {
						result = sourceConstant.substring(0, endIndex);
					}
					addReplacement((UnknownValue) fact.getLeftHandSide(), result);
				}
			}
		}
	}

	@Override
	protected boolean removeValue0(UnknownValue value) {
		Value[] operands = getFact().getExpression().getOperands();
		// Removing the destination unknown puts the current dialect's empty string in its operand
		// slot and returns false; removing any other unknown returns true.
		if (value.equals(operands[DESTINATION])) {
			operands[DESTINATION] = UStringsSimulation.getEmptyString(getContext().getLanguageDialect());
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void replaceLeftHandSide(Value newValue) {
		Value[] operands = getFact().getExpression().getOperands();
		// Only a constant begin index can be checked for zero; a symbolic begin index leaves the
		// source unchanged.
		if (operands[DESTINATION_BEGIN_INDEX] instanceof IntegerConstant) {
			IntegerConstant beginIndex = (IntegerConstant) operands[DESTINATION_BEGIN_INDEX];
			// Only a copy of the whole source starting at 0 makes a known result imply the source
			// value.
			if (BigInteger.ZERO.equals(beginIndex.getValue()) && operands[SOURCE] instanceof UnknownValue
					&& UStringsSimulation.getElementsCount(operands[SOURCE], getContext()).equals(operands[COUNT])) {
				// For example, with begin index 0, COUNT equal to the source's element count, and
				// a known result "abc", the unknown source is replaced by "abc".
				addReplacement((UnknownValue) operands[SOURCE], newValue);
			}
		}
	}

}
