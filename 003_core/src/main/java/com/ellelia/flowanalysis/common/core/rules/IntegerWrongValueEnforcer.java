/*
 * Flags integer assignments whose simulated result differs from an expected value: binary plus,
 * minus and times, increment and decrement, and casts. For each simple assignment on a path,
 * preSimulation derives the expected value from the operand constants and stores it in a field,
 * and postSimulation compares it with the constant the assigned variable then holds. When they
 * differ, the detector builds a message from the descriptor's patterns and records a violation.
 * Each violation carries an imitator that replays the same comparison on a given path, so
 * suppression can ask whether the violation would still be raised.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.IViolationDetectorImitator;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.TypeRange;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 
 * Checker checks unsecure (Wraparound) integer arithmetic operation (+-*,
 * ++, --), (Truncation) conversion, (Sign Conversion) conversion
 * 
 * <pre>
 * Example:
 * 
 * int f(){
 *     unsigned value;		
 *     int a;				
 *        a;				
 *     if (a &lt; 0) return -1;
 *     value=a * 2;			// violation, because unsecure (Wraparound)
 *     return value;
 * }
 * </pre>
 * 
 * 
 */
public class IntegerWrongValueEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	/**
	 * Parameter should be equals to name of the parameter in rule descriptor xml
	 * file.
	 */
	public static final String _VIOLATE_ON_OVERFLOW = "violateOnOverflow"; //$NON-NLS-1$
	// index of error message pattern in rule metadata from ruleDescriptor.xml
	public static final int _OVERFLOW_ERROR_MESSAGE_PATTERN_INDEX = 0;

	/**
	 * Parameter should be equals to name of the parameter in rule descriptor xml
	 * file.
	 */
	public static final String _VIOLATE_ON_UNDERFLOW = "violateOnUnderflow"; //$NON-NLS-1$
	// index of error message pattern in rule metadata from ruleDescriptor.xml
	public static final int _UNDERFLOW_ERROR_MESSAGE_PATTERN_INDEX = 1;

	/**
	 * An English locale fixes digit grouping in messages, so 2147483648 is shown as 2,147,483,648
	 * whatever the default locale is.
	 */
	private static final Locale _FMT_LOCALE = new Locale("en");
	private static final NumberFormat _FORMATTER = NumberFormat.getInstance(_FMT_LOCALE); 

	/**
	 * Checks plus, minus, times, increment and decrement, except where a C or C++ left operand is
	 * signed.
	 */
	private boolean _shouldHandleValueOperatorExpressionLeadingToWraparound = false;
	/**
	 * Checks the same operators, but only where a C or C++ left operand is signed.
	 */
	private boolean _checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior = false;
	/**
	 * Checks casts to a type of smaller size than the cast operand.
	 */
	private boolean _shouldHandleDataLossConversion = false;
	/**
	 * Checks casts to a type of the same or larger size than the cast operand.
	 */
	private boolean _shouldHandleValueChangeConversion = false;
	/**
	 * Read from the rule parameters; when operator checks are on, reports only cases where the
	 * expected value is greater than the simulated one.
	 */
	private boolean _violateOnOverflow;
	/**
	 * Read from the rule parameters; when operator checks are on, reports only cases where the
	 * expected value is less than the simulated one.
	 */
	private boolean _violateOnUnderflow;

	public IntegerWrongValueEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, 
			boolean shouldHandleValueOperatorExpressionLeadingToWraparound, 
			boolean checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior, 
			boolean shouldHandleDataLossConversion,
			boolean shouldHandleValueChangeConversion) {
		super(parameters, descriptor);

		_shouldHandleValueOperatorExpressionLeadingToWraparound = shouldHandleValueOperatorExpressionLeadingToWraparound;
		_checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior = checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior;
		_shouldHandleDataLossConversion = shouldHandleDataLossConversion;
		_shouldHandleValueChangeConversion = shouldHandleValueChangeConversion;
		// A parameter missing from the map gives null, which is treated as false.
		_violateOnOverflow = parameters.getBooleanValue(_VIOLATE_ON_OVERFLOW) != null? parameters.getBooleanValue(_VIOLATE_ON_OVERFLOW) : false;
		_violateOnUnderflow = parameters.getBooleanValue(_VIOLATE_ON_UNDERFLOW) != null? parameters.getBooleanValue(_VIOLATE_ON_UNDERFLOW) : false;
	}

	// configure own ViolationDetector implementation
	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		// The detector reads this enforcer's flags through the outer instance.
		return new IntegerWrongValueViolationDetector(state);
	}

	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		// The two null arguments leave those presentation parts unset, while the violation's own
		// important points and comments are shown.
		return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null, null, violation.getComments());
	}

	// inner class used by violation suppression to check whether or not violation would be reported 
	private class IntegerWrongValueViolationDetectorImitator implements IViolationDetectorImitator {
		/**
		 * Expected value of the current assignment, or null when the assignment is not checked.
		 */
		private BigInteger _operationResult = null;
		/**
		 * Reset on every preSimulation, so it reflects only the last assignment whose comparison
		 * ran.
		 */
		private boolean _bWouldReportViolation = false;

		@Override
		public boolean wouldReportViolation() {
			return _bWouldReportViolation;
		}

		@Override
		public ViolationDetector createImitatingViolationDetector(FlowPath pathToPropagate) {
			// Rebuilds the detector's per-assignment logic on the given path without adding
			// violations, and only records the outcome.
			ForwardViolationDetector forwardViolationDetector = new ForwardViolationDetector(createRuleState(pathToPropagate)) {
				@Override
				public boolean preSimulation(IPathElement pe) {
					// Clearing both fields first keeps a result from an earlier element from
					// leaking into this one.
					_bWouldReportViolation = false;
					_operationResult = null;

					// Only simple assignments have a defining expression and a defined variable to
					// compare.
					if (!(pe instanceof ISimpleAssignment)) {
						return super.preSimulation(pe);
					}

					ISimpleAssignment asgn = (ISimpleAssignment)pe;
					IExpression definingExpression = asgn.getDefiningExpression();
					// Operator expressions are checked only if at least one operator flag is set,
					// while casts below depend only on their own flags.
					if (definingExpression instanceof BinaryOperatorExpression) {
						if (_shouldHandleValueOperatorExpressionLeadingToWraparound 
								|| _checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior) {
							_operationResult = handleBinaryOperatorExpression(
									(BinaryOperatorExpression)definingExpression, 
										getSimulationContext(), 
										_shouldHandleValueOperatorExpressionLeadingToWraparound, 
										_checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior,
										isItCppOrCLanguage(pe));
						}
					} 
					else if (definingExpression instanceof UnaryOperatorExpression) {
						if (_shouldHandleValueOperatorExpressionLeadingToWraparound 
								|| _checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior) {
							_operationResult = handleUnaryOperatorExpression(
								(UnaryOperatorExpression)definingExpression, 
									getSimulationContext(), 
									_shouldHandleValueOperatorExpressionLeadingToWraparound,
									_checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior,
									isItCppOrCLanguage(pe));
						}
					} 
					else if (definingExpression instanceof CastOperatorExpression) {
						// Cast handling returns null unless one of the conversion flags matches
						// the size relation.
						_operationResult = handleCastOperatorExpression(
								(CastOperatorExpression)definingExpression, 
									getSimulationContext(), 
									isAggressiveMode(), 
									_shouldHandleDataLossConversion, 
									_shouldHandleValueChangeConversion);
					}

					// The expected value is taken before the base class simulates the element.
					return super.preSimulation(pe);
				}

				@Override
				public void postSimulation(IPathElement pe) {
					// The base simulation runs first, so the defined variable holds its new value
					// when it is read.
					super.postSimulation(pe);

					if (pe instanceof ISimpleAssignment) {
						ISimpleAssignment asgn = (ISimpleAssignment)pe;
						ITyped lval = asgn.getDefinedVariable();
						// operationResult can be null when expression isn't on radar
						if (_operationResult != null) {
							// A non-constant result gives null and skips the comparison, since no
							// concrete mismatch can be shown.
							BigInteger realResult = USimulationState.getConstantValueIfIntegral(lval, getSimulationContext());
							// Equal values mean no wrong value, and the flag stays false.
							if (realResult != null && !_operationResult.equals(realResult)) {
								_bWouldReportViolation = wouldReportViolation(realResult);
							}
						}
					}
				}
				
				// Mirrors the filter in addViolationIfNeeded, so suppression sees the same
				// overflow and underflow choice.
				private boolean wouldReportViolation(BigInteger realResult) {
					
					// With only the conversion checks on, any mismatch counts as a report.
					if (!_shouldHandleValueOperatorExpressionLeadingToWraparound 
							&& !_checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior) {
						// if none of properties was set then any violation would be good
						// there are no reasons to filter anything
						return true;
					}else if(_violateOnOverflow && _operationResult.compareTo(realResult) > 0) {
						// Expected greater than simulated, e.g. 2147483647 + 1 expected as
						// 2147483648 but held as -2147483648, is treated as overflow.
						return true;
					}else if(_violateOnUnderflow && _operationResult.compareTo(realResult) < 0) {
						// Expected less than simulated is treated as underflow.
						return true;
					}
					return false;
				}
			};
			return forwardViolationDetector;
		}

	}
	
	/**
	 * Returns the expected result of plus, minus or times from the operand constants, or null when
	 * the operator or the active mode does not apply.
	 */
	private static BigInteger handleBinaryOperatorExpression(BinaryOperatorExpression asgnFrom, ISimulationContext context, 
			boolean shouldHandleValueOperatorExpressionLeadingToWraparound, boolean checkIfSignedIntegersMayCauseUndefinedBehavior, boolean isItCppOrCLanguage) {
		BigInteger computedValue;
		BinaryOperator operator = asgnFrom.getBinaryOperator();
		// Any other operator, such as division or shifts, is not checked.
		if (!UOperator.isAnyOf(operator, UOperator.PLUS_MINUS.or(UOperator.TIMES))) {
			return null;
		}
		// The operand array is expected to hold at least two values for these operators.
		ISimpleExpression leftOperand = asgnFrom.getValues()[0];
		ISimpleExpression rightOperand = asgnFrom.getValues()[1];
        
        BigInteger leftValue = USimulationState.getConstantValueIfIntegral(leftOperand, context);
        BigInteger rightValue = USimulationState.getConstantValueIfIntegral(rightOperand, context);

		// Only the left operand's signedness is tested; e.g. in C with an int left operand this is
		// true, and with only the wraparound flag set the method returns null.
		boolean maySignedIntegerOverflowCauseUndefinedBehavior = isItCppOrCLanguage && isThereAnyExpressionWithSignedIntegerType(leftOperand);
		// The two modes are exclusive per expression: wraparound covers unsigned or non-C
		// operands, and the other mode covers signed C or C++ operands.
		if (shouldHandleValueOperatorExpressionLeadingToWraparound && !maySignedIntegerOverflowCauseUndefinedBehavior) {
			computedValue = UIntegerWrongValue.getValue(leftValue, rightValue, operator);
			return computedValue;
		}else if (checkIfSignedIntegersMayCauseUndefinedBehavior && maySignedIntegerOverflowCauseUndefinedBehavior) {
			computedValue = UIntegerWrongValue.getValue(leftValue, rightValue, operator);
			return computedValue;
		}
		// Null tells the caller that this assignment is not checked.
		return null;
	}
	
	/**
	 * Same mode split as the binary case, but for increment and decrement on the single operand.
	 */
	private static BigInteger handleUnaryOperatorExpression(UnaryOperatorExpression asgnFrom, ISimulationContext context, 
			boolean shouldHandleValueOperatorExpressionLeadingToWraparound, boolean checkIfSignedIntegersMayCauseUndefinedBehavior, boolean isItCppOrCLanguage) {
		BigInteger computedValue;
		UnaryOperator operator = asgnFrom.getUnaryOperator();
		// Unary minus and other unary operators are not checked.
		if (operator != UnaryOperator.INCREMENT 
				&& operator != UnaryOperator.DECREMENT) {
			return null;
		}
		ISimpleExpression leftOperand = asgnFrom.getValues()[0];

        BigInteger leftValue = USimulationState.getConstantValueIfIntegral(leftOperand, context);
    
        // The operand must be an ITyped, since the helper casts it.
        boolean maySignedIntegerOverflowCauseUndefinedBehavior = isItCppOrCLanguage && isThereAnyExpressionWithSignedIntegerType(leftOperand);
        if (shouldHandleValueOperatorExpressionLeadingToWraparound && !maySignedIntegerOverflowCauseUndefinedBehavior) {
        	computedValue = UIntegerWrongValue.getValue(leftValue, operator);
        	return computedValue;
        }else if (checkIfSignedIntegersMayCauseUndefinedBehavior && maySignedIntegerOverflowCauseUndefinedBehavior) {
        	computedValue = UIntegerWrongValue.getValue(leftValue, operator);
        	return computedValue;
        }
        return null;
	}
	
	/**
	 * Returns true on the first expression whose type is not unsigned; with no arguments it
	 * returns false.
	 */
	private static boolean isThereAnyExpressionWithSignedIntegerType(ISimpleExpression ... simpleExpressions) {
		for (ISimpleExpression simpleExpression: simpleExpressions) {
			// The cast assumes every operand passed in is typed.
			IModelGeneralType generalType = ((ITyped) simpleExpression).getType();
			if (!UModelGeneralType.isUnsigned(generalType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Signed overflow is treated specially only in these two languages, matched by exact language
	 * name.
	 */
	private boolean isItCppOrCLanguage(IPathElement pathElement) {
		String sLanguage = pathElement.getCfgElement().getCfg().getLanguage();
		// Any other name, including another spelling or casing, counts as neither language.
		if (!"C".equals(sLanguage) && !"C++".equals(sLanguage)) { //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		return true;
	}

	/**
	 * Returns the cast operand's constant as the value the cast should keep, so a change in the
	 * target variable shows truncation or sign change.
	 */
	private static BigInteger handleCastOperatorExpression(CastOperatorExpression asgnFrom, ISimulationContext context, 
			boolean isAggressiveMode, boolean shouldHandleDataLossConversion, boolean shouldHandleValueChangeConversion) {
		ISimpleExpression castedExpression = asgnFrom.getValues()[0];
		// Only variable operands are checked, since their constant comes from the simulation
		// state.
		if (!(castedExpression instanceof ILValue)) {
			return null;
		}
		IModelGeneralType castedExpressionType = ((ILValue) castedExpression).getType();
		IModelGeneralType castToType = asgnFrom.getTypeOperand();
		// Without both sizes the narrowing or widening case cannot be chosen.
		if (castedExpressionType == null || castToType == null) {
			return null;
		}

		// A value that is not a known integral constant leaves nothing to compare.
		BigInteger expectedResult = USimulationState.getConstantValueIfIntegral(castedExpression, context);
		if (expectedResult == null) {
			return null;
		} else {
			// Size picks the case: e.g. a 4-byte source cast to 1 byte falls under data loss, and
			// 4 bytes to 4 or 8 bytes falls under value change.
			if((shouldHandleValueChangeConversion && castToType.getSize() >= castedExpressionType.getSize()) 
					|| (shouldHandleDataLossConversion && castToType.getSize() < castedExpressionType.getSize())) {
				// a value of -1 is reported only in aggressive mode
				if(expectedResult.equals(BigInteger.valueOf(-1)) && !isAggressiveMode) {
					// Outside aggressive mode, casting -1 gives no expected value, so it is never
					// reported.
					return null;
				}
				return expectedResult;
			}
		}

		return null;
	}



	// inner class for gathering paths and suppressions
	private class IntegerWrongValueViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
		/**
		 * Shared between preSimulation and postSimulation of the same element.
		 */
		private BigInteger _operationResult = null;

		protected IntegerWrongValueViolationDetector(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public boolean preSimulation(IPathElement pe) {
			// Reset so that elements that are not checked leave no stale expected value.
			_operationResult = null;

			if (!(pe instanceof ISimpleAssignment)) {
				return super.preSimulation(pe);
			}

			ISimpleAssignment asgn = (ISimpleAssignment)pe;
			IExpression definingExpression = asgn.getDefiningExpression();
			if (definingExpression instanceof BinaryOperatorExpression) {
				if (_shouldHandleValueOperatorExpressionLeadingToWraparound
						|| _checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior) {
					_operationResult = handleBinaryOperatorExpression((BinaryOperatorExpression)definingExpression, 
							getSimulationContext(), 
							_shouldHandleValueOperatorExpressionLeadingToWraparound, 
							_checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior,
							isItCppOrCLanguage(pe));
				}
			} 
			else if (definingExpression instanceof UnaryOperatorExpression) {
				if (_shouldHandleValueOperatorExpressionLeadingToWraparound
						|| _checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior) {
					_operationResult = handleUnaryOperatorExpression((UnaryOperatorExpression)definingExpression, 
						getSimulationContext(), 
						_shouldHandleValueOperatorExpressionLeadingToWraparound,
						_checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior,
						isItCppOrCLanguage(pe));
				}
			} 
			else if (definingExpression instanceof CastOperatorExpression) {
				_operationResult = handleCastOperatorExpression((CastOperatorExpression)definingExpression, 
						getSimulationContext(), 
						isAggressiveMode(), 
						_shouldHandleDataLossConversion, 
						_shouldHandleValueChangeConversion);
			}

			// Returning the base result keeps the base class's traversal control unchanged.
			return super.preSimulation(pe);
		}

		@Override
		public void postSimulation(IPathElement pe) {
			// Calling super first lets the simulation state take in this assignment before the
			// defined variable is read.
			super.postSimulation(pe);

			if (pe instanceof ISimpleAssignment) {
				ISimpleAssignment asgn = (ISimpleAssignment)pe;
				ITyped lval = asgn.getDefinedVariable();
				// operationResult can be null when expression isn't on radar
				if (_operationResult != null) {
					// Null when the simulated value is not a single integral constant.
					BigInteger realResult = USimulationState.getConstantValueIfIntegral(lval, getSimulationContext());
					// The defining expression is fetched only now, for the message text.
					if (realResult != null && !_operationResult.equals(realResult)) {
						IExpression rval = asgn.getDefiningExpression();
						addViolationIfNeeded(realResult, rval, lval);
					}
				}
			}
		}

		/**
		 * Picks the message pattern and arguments from the active flags, then adds a violation
		 * when a message was built.
		 */
		private void addViolationIfNeeded(BigInteger realResult, IExpression rval, ITyped lval) {
			// The range comes from the assigned variable's type, which is the type that holds the
			// wrong value.
			TypeRange range = new TypeRange(lval.getType());

			String sMessage = null;
			// With operator checks off, only conversions can reach here, and they always use the
			// pattern at index 0 whatever the direction.
			if (!_shouldHandleValueOperatorExpressionLeadingToWraparound
					&& !_checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior) {
				// For _shouldHandleDataLossConversion or _shouldHandleValueChangeConversion message pattern on index 0
				if(_shouldHandleDataLossConversion || _shouldHandleValueChangeConversion) {
					// Arguments in order: expression text, simulated value, expected value, and
					// target range.
					sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[_OVERFLOW_ERROR_MESSAGE_PATTERN_INDEX], 
							new Object[] { UExpressionDumper.getPresentationForExpression(getPath(), rval), _FORMATTER.format(realResult), _FORMATTER.format(_operationResult),
									rangeAsString(range.getBits(), range.isUnsigned()) });
				}
			} else {
				String messagePattern = null;
				// If neither direction flag matches, messagePattern stays null and no violation is
				// added.
				if(_violateOnOverflow && (_operationResult.compareTo(realResult) > 0)) {
					messagePattern = getDescriptor().getErrorMessagePatterns()[_OVERFLOW_ERROR_MESSAGE_PATTERN_INDEX];
				} else if(_violateOnUnderflow && (_operationResult.compareTo(realResult) < 0)) {
					messagePattern = getDescriptor().getErrorMessagePatterns()[_UNDERFLOW_ERROR_MESSAGE_PATTERN_INDEX];
				}
				
				if(messagePattern != null) {
					// In undefined-behaviour mode the simulated value is left out, and the pattern
					// gets three arguments instead of four.
					if(_checkOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior) {
						sMessage = UFormat.format(messagePattern, new Object [] { 
								UExpressionDumper.getPresentationForExpression(getPath(), rval), 
								_FORMATTER.format(_operationResult),
								rangeAsString(range.getBits(), range.isUnsigned()) });
					}else {
						sMessage = UFormat.format(messagePattern, new Object [] { 
								UExpressionDumper.getPresentationForExpression(getPath(), rval), 
								_FORMATTER.format(realResult), 
								_FORMATTER.format(_operationResult),
								rangeAsString(range.getBits(), range.isUnsigned()) });
					}
				}
			}
			
			if(sMessage != null) {
				// A fresh imitator is attached so suppression can replay this comparison on other
				// paths.
				Violation wraparound = IntegerWrongValueEnforcer.this.createViolation(IntegerWrongValueEnforcer.this, true, new IntegerWrongValueViolationDetectorImitator(), lval, sMessage, getPath());
				addViolation(wraparound);
			}
		}

		/**
		 * Builds a half-open range string from the bit width, e.g. 8 unsigned bits give [0..2^8)
		 * and 32 signed bits give [-2^31..2^31).
		 */
		private String rangeAsString(int bits, boolean isUnsigned) {
			// Signed types use one bit for the sign, so the exponent drops by one.
			int range = isUnsigned ? bits : bits - 1;
			String min = isUnsigned ? "0" : "-2^" + range; //$NON-NLS-1$ //$NON-NLS-2$
			String max = "2^" + range; //$NON-NLS-1$
			String sRange = "[" + min + ".." + max + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			return sRange;
		}
	}
}
