/*
 * Turns the cast expression on the right-hand side of an assignment into an IAssignmentSimulator,
 * which the simulation then runs against the target region. process sends primitive target types
 * to processCastToPrimitive. That method folds constant operands, handles boolean targets and
 * sources separately, and may record a primitive cast fact that links a fresh unknown value to the
 * operand. Pointer or by-ref targets dereference the operand, pass it through, or build a
 * reference to its region. Other casts first refine the type known for the operand's reference
 * target, then read the operand unchanged.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.ExtendingCastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IModification;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ImplementsTypeRefinement;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.TypeConflictException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValueChange;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BooleanCastExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.IRhsProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.TypeRange;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.math.BigInteger;

/**
 * Provides type casts processing that generates proper instructions for simulation handling.
 */
public final class CastExpressionProcessor implements IRhsProcessor {

	/** singleton instance */
	public final static IRhsProcessor INSTANCE = new CastExpressionProcessor();

	/**
	 * The class has only static state, so the single INSTANCE can be shared by every caller.
	 */
	private CastExpressionProcessor() {
		// singleton
	}

	/**
	 * @see IRhsProcessor#process(IExpression, ISimulationContext)
	 */
	@Override
	public IAssignmentSimulator process(final IExpression expression, final ISimulationContext context) {
		// Only the first operand is the casted value. The type operand is read through
		// CastOperatorExpression, so any expression passed in must be of that type, or the cast on
		// the next line throws ClassCastException.
		final ISimpleExpression castValue = expression.getValues()[0];
		final IModelGeneralType typeOperand = ((CastOperatorExpression)expression).getTypeOperand();
		if (typeOperand.isPrimitive()) {
			// Extending casts carry their extension kind. Plain casts pass Extension.Unknown,
			// which later turns off the extension-aware folding of integer constants.
			if (expression instanceof ExtendingCastOperatorExpression) {
				return processCastToPrimitive(context, (ITyped)castValue, typeOperand,
						((ExtendingCastOperatorExpression)expression).getExtensionType());
			} else {
				return processCastToPrimitive(context, (ITyped)castValue, typeOperand,
						ExtendingCastOperatorExpression.Extension.Unknown);
			}
		} else {
			// If none of the three branches below returns, control falls through to refineType,
			// which returns at once for pointer targets. The effect is a plain read of the
			// operand.
			if (UModelGeneralType.isPointerOrByRef(typeOperand)) {
				final IModelGeneralType fromType = ((ITyped)castValue).getType();
				final IModelGeneralType pointerTargetFromType = fromType.getElementType();
				IModelGeneralType pointerTargetType;
				// When the operand is an lvalue pointing to an array, the cast is simulated as a
				// read of the dereferenced operand, not of the operand itself.
				if (castValue instanceof ILValue && pointerTargetFromType != null && pointerTargetFromType.isArray()) {
					final PointerDeref pointerDeref = PointerDeref.get((ILValue)castValue);
					return USimulationState.processRhsSimpleExpression(context, pointerDeref);
				} else if (UModelGeneralType.isPointerOrByRef(fromType)) {
					return USimulationState.processRhsSimpleExpression(context, castValue);
				} else if ((pointerTargetType = typeOperand.getElementType()).isArray() && !isPointerToVoid(fromType)) {
					if (castValue instanceof ILValue) {
						final Region castRegion = USimulationState.getRegion(context, (ILValue)castValue);
						Value refValue = context.getSimulationState().createReference(castRegion);
						return new NewValueAssignmentSimulator(refValue);
					} else {
						// A non-lvalue operand has no region to reference, so the simulator gets a
						// null value.
						return new NewValueAssignmentSimulator(null);
					}
				}
			}
			// Refinement comes before the read so that the read sees the narrowed type. It can
			// throw TypeConflictException out of process.
			refineType(context, castValue, typeOperand);
			return USimulationState.processRhsSimpleExpression(context, castValue);
		}
	}

	/**
	 * Returns false for non-pointers and for pointers with no element type; only a pointer to void
	 * gives true.
	 */
	private static boolean isPointerToVoid(IModelGeneralType type) {
		return type.isPointer() && type.getElementType() != null && type.getElementType().isVoid();
	}

	/**
	 * Cases are tried in this order: boolean target, boolean source, constant folding, skipped
	 * facts, then cast facts for unknown values. Every case that produces no simulator ends in the
	 * plain read at the bottom.
	 */
	private static IAssignmentSimulator processCastToPrimitive(ISimulationContext context, ITyped castValue,
			IModelGeneralType targetType, ExtendingCastOperatorExpression.Extension extension) {
		if (UModelGeneralType.isBoolean(targetType)) {
			return processCastToBoolean(context, castValue);
		} else {
			IModelGeneralType sourceType = castValue.getType();
			if (UModelGeneralType.isBoolean(sourceType)) {
				return processCastFromBooleanToOtherPrimitive(context, castValue, targetType);
			} else {
				Value castedValue = USimulationStateReading.getValue(context.getSimulationState(), castValue);
				if (castedValue instanceof PrimitiveConstant) {
					PrimitiveConstant constant = (PrimitiveConstant)castedValue;
					if (castedValue instanceof IntegerConstant
							&& extension != ExtendingCastOperatorExpression.Extension.Unknown) {
						// Only integer constants with a known extension use the extension-aware
						// cast. All other primitive constants use the plain cast.
						return new NewValueAssignmentSimulator(((IntegerConstant)constant).cast(targetType, extension));
					}
					return new NewValueAssignmentSimulator(constant.cast(targetType));
				} else if ((context.getListener().shouldNotApplyNewCastFacts()) ||
						(sourceType.getSize() == -1) || (targetType.getSize() == -1)) { // unknown type sizes
					return USimulationState.processRhsSimpleExpression(context, castValue);
				} else {
					SimulationState simulationState = context.getSimulationState();
					Value value = USimulationState.getValue(context, castValue);
					// The fresh unknown is created before anyone knows a fact is needed. If both
					// checks below return null, it stays unused.
					UnknownValue lhsValue = simulationState.createUnknownValue();

					// Only unknown values get cast facts. Other non-constant values drop through
					// to the plain read.
					if (value instanceof UnknownValue) {
						// Checking which type cast is performed from primitive type to primitive type
						IAssignmentSimulator iAssignmentSimulator = checkForFloatingPointCastFact(sourceType,
								targetType, lhsValue, value, context);
						if (iAssignmentSimulator != null) {
							return iAssignmentSimulator;
						}
						iAssignmentSimulator = checkForPrimitiveCastFact(sourceType, targetType, lhsValue,
								(UnknownValue)value, context);
						if (iAssignmentSimulator != null) {
							return iAssignmentSimulator;
						}
					}
				}
			}
		}

		return USimulationState.processRhsSimpleExpression(context, castValue);
	}

	/**
	 * Returns a fact simulator when the cast may change the value. It returns null when the value
	 * provably fits, or when the cast is a plain widening.
	 */
	private static IAssignmentSimulator checkForPrimitiveCastFact(IModelGeneralType sourceType,
			IModelGeneralType targetType, UnknownValue lhsValue, UnknownValue value, ISimulationContext context) {
		SimulationState simulationState = context.getSimulationState();

		boolean isSourceUnsigned = UModelGeneralType.isUnsigned(sourceType);
		boolean isTargetUnsigned = UModelGeneralType.isUnsigned(targetType);
		int sourceSize = sourceType.getSize();
		int targetSize = targetType.getSize();

		// bounds from the inequality graph
		BigInteger highestLowerBound = simulationState.getInequalitiesGraph().getHighestLowerBound(value);
		BigInteger lowestUpperBound = simulationState.getInequalitiesGraph().getLowestUpperBound(value);
		// check type range
		if (highestLowerBound != null && lowestUpperBound != null) {
			TypeRange range = new TypeRange(targetType);
			if (highestLowerBound.compareTo(range.getMin()) >= 0 && // TypeRange.getMin()
					lowestUpperBound.compareTo(range.getMax()) <= 0) { // TypeRange.getMax()
				// no facts but fit type
				return null;
			}
		}

		// casts which may not preserve the value get a cast fact
		if (isSourceUnsigned) {
			// For an unsigned source, a narrower unsigned target needs a fact. So does a signed
			// target of equal or smaller size: with sizes 4 and 4, values above the signed maximum
			// would not survive.
			if (isTargetUnsigned && targetSize < sourceSize || !isTargetUnsigned && targetSize <= sourceSize) {
				// creating cast fact
				return new FactDeclarationSimulator(simulationState.createPrimitiveCastExpressionFact(context,
						lhsValue, value, sourceType, targetType));
			}
		} else {
			// For a signed source, a narrower signed target needs a fact, and so does any unsigned
			// target, since negative values cannot be kept.
			if ((!isTargetUnsigned && targetSize < sourceSize) || isTargetUnsigned) {
				// creating cast fact
				return new FactDeclarationSimulator(simulationState.createPrimitiveCastExpressionFact(context,
						lhsValue, value, sourceType, targetType));
			}
		}

		// On widening, a fact is created with the operand on both sides and its result is dropped.
		// The method still returns null, so the caller reads the operand as it is.
		if (targetSize > sourceSize) {
			// promotion of RHS to lhs value
			simulationState.createPrimitiveCastExpressionFact(context, value, value, sourceType, targetType);
		}

		return null;
	}

	private static IAssignmentSimulator checkForFloatingPointCastFact(IModelGeneralType sourceType,
			IModelGeneralType targetType, UnknownValue lhsValue, Value value, ISimulationContext context) {
		// Casts with no floating-point side are left to the integer check. Casts between equal
		// types need no fact.
		if (!UModelGeneralType.isFloatingPointType(targetType) && !UModelGeneralType.isFloatingPointType(sourceType)) {
			return null;
		}

		if (targetType.equals(sourceType)) {
			return null;
		}

		// The caller passes only UnknownValue here, so the cast of value holds.
		return new FactDeclarationSimulator(context.getSimulationState().createPrimitiveCastExpressionFact(context,
				lhsValue, (UnknownValue)value, sourceType, targetType));
	}

	private static IAssignmentSimulator processCastFromBooleanToOtherPrimitive(ISimulationContext context,
			ITyped castValue, IModelGeneralType typeOperand) {
		SimulationState simulationState = context.getSimulationState();
		Value value = USimulationState.getValue(context, castValue);
		// A constant source becomes a fixed logical true or false assignment. The cast to
		// BooleanConstant assumes boolean-typed constants.
		if (value instanceof Constant) {
			return LogicalValueAssignmentSimulator.getInstance(((BooleanConstant)value).isTrue());
		}
		UnknownValue lhsValue = simulationState.createUnknownValue();
		// The fact records the new unknown as the cast of the boolean operand to the target type.
		// processCastToBoolean later uses this to undo the cast.
		return new LogicalFactDeclarationSimulator(simulationState.createBooleanCastExpressionFact(lhsValue,
				(UnknownValue)value, typeOperand));
	}

	/**
	 * Cases are tried in this order: constants fold, boolean operands copy their region, null
	 * becomes false, and non-null references become true for cpp. A known "not equal to zero"
	 * assertion gives true. An earlier boolean-to-primitive cast is reversed. Otherwise a new
	 * "value != zero" fact is made.
	 */
	private static IAssignmentSimulator processCastToBoolean(ISimulationContext context, ITyped castValue) {
		SimulationState simulationState = context.getSimulationState();
		Value value = USimulationState.getValue(context, castValue);

		if (value instanceof Constant) {
			return new NewValueAssignmentSimulator(UConstant.getBooleanValueConstant((Constant)value));
		}
		
		
		IModelGeneralType castType = castValue.getType();
		if (UModelGeneralType.isBoolean(castType)) {
			// A boolean operand must be an lvalue here, because its region is copied directly.
			return new ValueCopyingSimulator(USimulationState.getRegion(context, (ILValue)castValue));
		}
		BooleanConstant booleanFalse = UConstant.get(false, castType.getLanguageDialect());
		BooleanConstant booleanTrue = UConstant.get(true, castType.getLanguageDialect());
		if (value instanceof NullReference) {
			return new NewValueAssignmentSimulator(booleanFalse);
		} else if (simulationState.isNotNullBecauseOfReferenceTarget(value) &&
				"cpp".equals(castType.getLanguageDialect().getId())) {
			return new NewValueAssignmentSimulator(booleanTrue);
		}

		// The dotnet dialect compares against false; every other dialect compares against the zero
		// of the operand's type.
		Constant constant = "dotnet".equals(castType.getLanguageDialect().getId()) ? UConstant.get(false, castType.getLanguageDialect()) : UConstant.getZero(castType);
		if (USimulationState.containsNotEqualAssertion(simulationState, value, constant)) {
			return new NewValueAssignmentSimulator(booleanTrue);
		} else {
			if (value instanceof UnknownValue) {
				for (IFact fact : simulationState.getFacts((UnknownValue)value)) {
					if (!(fact instanceof BooleanCastExpressionFact)) {
						continue;
					}
					BooleanCastExpressionFact booleanCastFact = (BooleanCastExpressionFact)fact;
					if (booleanCastFact.getLeftHandSide().equals(value) &&
							booleanCastFact.getTypeOperand().equals(castType)) {
						// Round trip example: if x was made from boolean b as int by the fact at
						// processCastFromBooleanToOtherPrimitive, that fact has left-hand side x
						// and type int. Casting x back to boolean therefore yields b itself.
						return new NewValueAssignmentSimulator(booleanCastFact.getOperand());
					}
				}
			}
			UnknownValue lhsValue = simulationState.createUnknownValue();
			// Without other knowledge, the result is a fresh unknown defined as the operand
			// compared not-equal to the zero constant.
			return new FactDeclarationSimulator(simulationState.createBinaryExpressionFact(lhsValue,
					new BinaryExpression(BinaryOperator.NOT_EQUAL, (UnknownValue)value, constant)));
		}
	}

	private static void refineType(ISimulationContext context, ISimpleExpression castValue, IModelGeneralType typeOperand) {
		if (UModelGeneralType.isPointerOrByRef(typeOperand)) {
			// Casts to pointer or by-ref types do not refine the destination type
			return;
		}
		SimulationState simulationState = context.getSimulationState();
		Value value = USimulationState.getValue(context, castValue);
		// A string constant gives its own type. Any other value gives the type of its reference
		// target, which may be null, and then nothing is refined.
		RefineableGeneralType type = null;
		if (value instanceof StringConstant) {
			StringConstant stringConstant = (StringConstant)value;
			type = RefineableGeneralType.create(stringConstant.getType(), true);
		} else {
			type = simulationState.getReferenceTargetType(value);
		}

		if (type != null) {
			// A value with a known reference target always gets the refinement. A
			// TypeConflictException from it propagates after the listener is notified.
			if (simulationState.hasReferenceTarget(value)) {
				tryToApplyModification(context, new ImplementsTypeRefinement(type, typeOperand));
			} else {
				RefineableType.CheckResult checkResult = type.isAssignableTo(typeOperand);
				// A null check result means assignability is undecided, so the refinement is
				// applied as for a known target.
				if (checkResult != null) {
					if (!checkResult.isAssignableTo()) {
						if (!SET_REFERENCE_TO_NULL_ON_POSSIBLY_BAD_CAST) {
							// The cast expression is always invalid
							context.getListener().errorInvalidCast();
						} else {
							// Set variable value to null when this possible cast is invalid
							Modifications.apply(context, new ValueChange((UnknownValue)value, NullReference.INSTANCE));
						}
					}
				} else {
					tryToApplyModification(context, new ImplementsTypeRefinement(type, typeOperand));
				}
			}
		}
	}

	/**
	 * The listener reports the invalid cast before the exception is rethrown, so the caller still
	 * sees the conflict.
	 */
	private static void tryToApplyModification(ISimulationContext context, IModification modification) {
		try {
			Modifications.apply(context, modification);
		} catch (TypeConflictException e) {
			context.getListener().errorInvalidCast();
			throw e;
		}
	}

	/**
	 * Read once when the class is initialised. Boolean.getBoolean is true only if the system
	 * property equals "true", ignoring case.
	 */
	private static final boolean SET_REFERENCE_TO_NULL_ON_POSSIBLY_BAD_CAST = Boolean
			.getBoolean("setReferenceToNullOnPossiblyBadCast"); //$NON-NLS-1$
}
