/*
 * Formats the parameters of an array-bounds violation message from a BoundsCheckingRuleState and a
 * MessageDumpingContext. dumpErrorMessage renders the array and index expressions along the flow
 * path and picks an ArrayLengthDumper by whether the allowed index span is known. It then builds
 * the cause through the context and passes seven arguments to RuleEnforcer.getErrorMessage. The
 * context decides the cause wording, while the state supplies the intervals and the constant-index
 * and span facts.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array.presentation;

import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.backward.array.BoundsCheckingRuleEnforcer.BoundsCheckingRuleState;
import com.ellelia.flowanalysis.common.core.rules.presentation.PathValueDumper;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.core.rules.util.IntervalDumper;

import java.math.BigInteger;

public final class UOverflowMessageDumper {

	private UOverflowMessageDumper() {
		// do nothing
	}

	/**
	 * The argument array is positional, so reordering it changes which value each slot of the
	 * message receives. The index is rendered once and reused both in the cause and as the sixth
	 * argument.
	 */
	public static String dumpErrorMessage(BoundsCheckingRuleState state, IViolation violation, MessageDumpingContext context) {
		String sIndex = dumpExpression(state, state.getIndexExpression());
		ArrayLengthDumper lengthDumper = getArrayLengthDumper(state);
		
		return RuleEnforcer.getErrorMessage(violation,
			new Object[] {
				dumpExpression(state, state.getArrayExpression()),
				state.getArrayElementType().getName(),
				lengthDumper.dumpAllowedIndexes(),
				dumpViolationCause(state, sIndex, context, lengthDumper),
				lengthDumper.dumpArrayLength(state.getArrayElementSize()),
				sIndex,
				state.getFunctionNameMessageParam(violation)
			});
	}
	
	/**
	 * There are three cases. A constant index with a known span yields only the context's
	 * constant-index text. A non-constant index gets its index interval followed by the length
	 * interval. A constant index with an unknown span gets only the length interval. Both dumpers
	 * from getArrayLengthDumper return empty text for that interval.
	 */
	private static String dumpViolationCause(BoundsCheckingRuleState state, String sVariable, MessageDumpingContext context,
		ArrayLengthDumper lengthDumper) {

		boolean bConstantIndex = state.isConstantIndex();
		
		if (bConstantIndex && state.isAllowedIndexSpanKnown()) {
			return context.dumpConstantIndex(sVariable);
		}
		
		StringBuilder causeIntervalBuilder = new StringBuilder();
		
		if (!bConstantIndex) {
			dumpCauseIndexInterval(causeIntervalBuilder, state, context.dumpCauseVariable(sVariable), context);
		}
		
		// bAddComma is true only when an index interval was appended just before.
		causeIntervalBuilder.append(lengthDumper.dumpArrayLengthInterval(context.getErrorMessageIntervalDumper(), !bConstantIndex));
		
		return context.dumpCause(sVariable, causeIntervalBuilder.toString());
	}
	
	/**
	 * When the checker reports null in both of the first two slots, the whole possible interval of
	 * the index is shown instead of the out-of-bounds parts.
	 */
	private static void dumpCauseIndexInterval(StringBuilder sb, BoundsCheckingRuleState state, String sVariable, MessageDumpingContext context) {
		IntegerInterval[] aSubtractedIntervals = state.getOutOfBoundsChecker().getOutOfBoundsIntervals(state.getAllowedIndexes(), state.getSimulationState());
		
		if (aSubtractedIntervals[0] == null && aSubtractedIntervals[1] == null) {
			sb.append(dumpIndexInterval(state, sVariable, context.getErrorMessageIntervalDumper()));
		} else {
			sb.append(context.getErrorMessageIntervalDumper().dumpValue(aSubtractedIntervals, sVariable));
		}
	}

	/**
	 * Dumps the possible interval of the index value, labelled with sIndexValue, through the given
	 * dumper.
	 */
	public static String dumpIndexInterval(BoundsCheckingRuleState state, String sIndexValue, IntervalDumper dumper) {
		IntegerInterval possibleInterval = state.getIndexInterval().getPossibleInterval();
		return dumper.dumpValue(possibleInterval, sIndexValue);
	}

	/**
	 * A null rendering becomes empty text, so message arguments built here are never null.
	 */
	public static String dumpExpression(RuleState state, ITyped expression) {
		String sResult = dumpPathValue(state.getPath(), expression);
		return sResult == null ? "" : sResult; //$NON-NLS-1$
	}

	private static String dumpPathValue(FlowPath flowPath, ITyped value) {
		return new PathValueDumper().dumpPathValue(flowPath, value);
	}
	
	/**
	 * With a known span, the returned dumper derives its text from the allowed index interval;
	 * otherwise every part is empty text.
	 */
	public static ArrayLengthDumper getArrayLengthDumper(final BoundsCheckingRuleState state) {
		if (state.isAllowedIndexSpanKnown()) {
			return new ArrayLengthDumper() {
				
				public String dumpArrayLengthInterval(IntervalDumper intervalDumper,
						boolean bAddComma) {
					
					return ""; //$NON-NLS-1$
				}
				
				public String dumpArrayLength(BigInteger multiplier) {
					IntegerInterval allowedIndexes = state.getAllowedIndexes();
					BigInteger low = allowedIndexes.getLow(); 
					BigInteger high = allowedIndexes.getHigh();
					// The length is high + 1 - low, scaled by the element size; for allowed
					// indexes 2..9 and a multiplier of 4 this gives (10 - 2) * 4 = 32.
					return upperIndex2Length(high).subtract(low).multiply(multiplier).toString();
				}
				
				public String dumpAllowedIndexes() {
					IntegerInterval allowedIndexes = state.getAllowedIndexes();
					BigInteger low = allowedIndexes.getLow(); 
					BigInteger high = allowedIndexes.getHigh();
					// A zero lower bound is shown as a length, so 0..9 gives "10"; any other bound
					// shows the range itself, so 2..9 gives "2...9".
					if (low.intValue() != 0) {
						StringBuilder result = new StringBuilder();
						result.append(low);
						result.append("...");
						result.append(high);
						return result.toString();
					}
					
					return upperIndex2Length(high).toString();
				}
				
				private BigInteger upperIndex2Length(BigInteger upperIndex) {
					return upperIndex.add(BigInteger.ONE);
				}
			};
		}
		
		return _EMPTY_DUMPER;
	}
	
	private static ArrayLengthDumper _EMPTY_DUMPER = new ArrayLengthDumper() {
		
		public String dumpArrayLengthInterval(IntervalDumper intervalDumper,
				boolean bAddComma) {
			
			return ""; //$NON-NLS-1$
		}
		
		public String dumpArrayLength(BigInteger multiplier) {
			return ""; //$NON-NLS-1$
		}
		
		public String dumpAllowedIndexes() {
			return ""; //$NON-NLS-1$
		}
	};
	
	/**
	 * Renders the size-related message parts; both implementations here return empty text wherever
	 * they have nothing to show.
	 */
	public interface ArrayLengthDumper {
		String dumpArrayLength(BigInteger multiplier);
		String dumpAllowedIndexes();
		String dumpArrayLengthInterval(IntervalDumper intervalDumper, boolean bAddComma);
	}
}
