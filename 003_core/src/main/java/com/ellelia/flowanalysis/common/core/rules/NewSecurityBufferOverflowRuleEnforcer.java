/*
 * Reports a buffer overflow only when the size argument passed to a buffer-handling call is
 * tainted data tracked by a companion tainted-data enforcer. setAdditionalAnalyzer must supply
 * that companion before detection runs, because the inner detector dereferences it without a null
 * check. For each buffer descriptor at a method entry, the detector builds the size and buffer
 * index intervals and checks whether the size can fall outside the buffer. It then finds the
 * size's region in the companion's tracked sets and records one violation per matching set whose
 * category is enabled. getPresentationProvider turns those violations' propagation comments into
 * their display.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.StringOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.checker.RegionPropagationComments;
import com.ellelia.flowanalysis.common.core.checker.RegionPropagationCommentsProvider;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.security.CommonTaintedDataRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.CommonTaintedDataUtil;
import com.ellelia.flowanalysis.common.core.rules.util.BufferUsageDescriptor;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.LanguageTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.flowanalysis.common.util.collections.Holder;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewSecurityBufferOverflowRuleEnforcer extends NewBufferOverflowRuleEnforcer implements IRequiringAdditionalAnalyzerRuleEnforcer {
	
	/**
	 * Set only by setAdditionalAnalyzer; read by handleDescriptor for the tracked sets and for
	 * building propagation comments.
	 */
	private CommonTaintedDataRuleEnforcer _commonTaintedDataRuleEnforcer;

	public NewSecurityBufferOverflowRuleEnforcer(InputStream taintedModel, InputStream stringSizeModel, ParameterizableMap parameterizableMap, IRuleDescriptor descriptor) {
		super(taintedModel, stringSizeModel, parameterizableMap, descriptor);
	}

	/**
	 * The cast assumes every violation is a RegionPropagationViolation, which holds for those the
	 * detector adds. The base provider is anchored at the violation's cause element, and the
	 * comments are labelled with the tainted-data tracking message.
	 */
	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		RegionPropagationTraverseAllRuleEnforcer.RegionPropagationViolation propViolation = (RegionPropagationTraverseAllRuleEnforcer.RegionPropagationViolation)violation;
		IPresentationProvider basePresentationProvider = new PredefinedPresentationProvider(violation, null, propViolation.getCauseElement());
		return new RegionPropagationCommentsProvider(propViolation.getRegionPropagationComments(), new String[]{com.ellelia.flowanalysis.common.language.models.security.Messages.TAINTED_DATA_TRACKING}, basePresentationProvider);
	}
	
	/**
	 * Each rule state gets its own detector, and the detector reads the outer enforcer's companion
	 * field.
	 */
	@Override
	protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
		return new NewSecurityBufferOverflowViolationDetector(state);
	}
	
	/**
	 * The cast means any analyzer other than a CommonTaintedDataRuleEnforcer fails here with a
	 * ClassCastException.
	 */
	@Override
	public void setAdditionalAnalyzer(IRuleEnforcer additionalAnalyzer) {
		_commonTaintedDataRuleEnforcer = (CommonTaintedDataRuleEnforcer) additionalAnalyzer;
	}
	
	private class NewSecurityBufferOverflowViolationDetector extends NewBufferOverflowRuleEnforcer.NewBufferOverflowViolationDetector {		
		
		/**
		 * Prefix to which the updated array high index is appended; the lower variant is used when
		 * the size's lower bound drops below the array's low index.
		 */
		private static final String _ERROR_MSG_SIZE_TOO_HIGH = ">= "; //$NON-NLS-1$
		private static final String _ERROR_MSG_SIZE_TOO_LOW = "<= -1"; //$NON-NLS-1$
		
		protected NewSecurityBufferOverflowViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}
		
		@Override
		protected void handleDescriptor(BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor, MethodEntering methodEntering) {
			List<TrackedSet> trackedSets = _commonTaintedDataRuleEnforcer.getTrackedSets();
			// Nothing is reported when the companion holds exactly one tracked set, or when the
			// descriptor takes its size from a string length.
			if (trackedSets.size() == 1 || singleDescriptor.isSizeStrlen()) {
				return;
			}
			
			IMethodCall methodCall = methodEntering.getMethodCall();
			ISimpleExpression size = singleDescriptor.getNumberOfElements(methodCall);
			ISimpleExpression bufferExpression = singleDescriptor.getBuffer(methodCall);
			// Only typed size expressions get an interval; anything else yields null and returns
			// below, as does a buffer that is not an lvalue.
			ArrayOverflowRuleEnforcer.Interval sizeInterval = (size instanceof ITyped) ? getIndexInterval((ITyped)size) : null;
			if (sizeInterval == null || 
					!(bufferExpression instanceof ILValue)) {
				return;
			}

			if (sizeInterval.equals(ArrayOverflowRuleEnforcer.Interval.ZERO_ZERO)) // size = 0 isn't a problem
				return;
			
			IModelGeneralType bufferElementType = singleDescriptor.getBufferElementType(methodCall);
			if (bufferElementType == null) {
				return;
			}
			
			ILValue buffer = (ILValue)bufferExpression;
			// The zero-value test applies only to pointer-typed buffers, so arrays always go on to
			// the range check.
			if (buffer.getType().isPointer() && UConstant.isZero(USimulationState.getValue(getSimulationContext(), buffer))) { // buffer = 0 is out of the scope of this rule
				return;
			}
			
			ArrayOverflowRuleEnforcer.Interval arrayInterval = getArrayInterval(buffer, true).getFirst();
			
			long elementSize = getPointerSizeShallowForMultidimensionalArray(buffer);
			
			// A null result means the size stays inside the buffer. Otherwise the result is the
			// size part of the message, which can be an empty string when the array bounds are not
			// numeric.
			String sErrorMessageSizeValue = checkIfSizeIsOutsideBufferRangeAndUpdateSizeValueString(size, sizeInterval, buffer, arrayInterval, bufferElementType, elementSize);
			if (sErrorMessageSizeValue == null) { // size is not outside the buffer range
				return;
			}
			
			PathSimulationState state = getPath().getSimulationState();
			// Tracked sets are matched by region, so a size with no region in the path state
			// cannot be linked to tainted data and is skipped.
			Region region = USimulationStateReading.getRegion(state, size); 
			if (region == null) {
				return;
			}
			
			// One call may add several violations, one per tracked set that contains the size
			// region, carries a descriptor and has an enabled category.
			for (TrackedSet trackedSet : trackedSets) {
				if (!trackedSet.contains(region)) {
					continue;
				}
				
				Object taintedDescriptor = trackedSet.getValue("DESCRIPTOR"); //$NON-NLS-1$
				if (taintedDescriptor == null) {
					continue;
				}

				TaintedDataCategory.ParameterizableTaintedDataCategory category = CommonTaintedDataUtil.getCategory(taintedDescriptor);
				if (!LanguageTaintedDataModelFactory.isEnabled(getRuleParameters(), category)) {
					continue;
				}
				
				String sMessage = constructMessage(buffer, elementSize, arrayInterval, sErrorMessageSizeValue);

				// The set and region positions select what the companion presents while in
				// presentation mode.
				int trackedSetNo = CommonTaintedDataUtil.getTrackedSetNo(trackedSet, trackedSets);
				int regionNoInTrackedSet = CommonTaintedDataUtil.getRegionNo(trackedSet, region);
				// The finally block ends presentation mode even if building comments or adding the
				// violation throws, so the companion is never left in presentation mode.
				try {
					_commonTaintedDataRuleEnforcer.startPresentationMode(trackedSetNo, regionNoInTrackedSet);
					RegionPropagationComments comments = _commonTaintedDataRuleEnforcer.getComments(getPath(), new HashMap<>());
					// The comments and the flow path are both cut by this stored count, so the
					// comments stay aligned with the path elements the violation reports.
					int noOfOmittedElements = (Integer)trackedSet.getValue("NO_OF_OMITTED_ELEMENTS"); //$NON-NLS-1$
					comments.cutPath(noOfOmittedElements);
					FinishedFlowPath finishedFlowPath = getPath(noOfOmittedElements);
					addViolation(new RegionPropagationTraverseAllRuleEnforcer.RegionPropagationViolation(finishedFlowPath, NewSecurityBufferOverflowRuleEnforcer.this, 
						sMessage, finishedFlowPath.getFlowPath().getFirstElementPointer(), comments));
				} finally {
					_commonTaintedDataRuleEnforcer.stopPresentationMode();
				}
			};
		}

		/**
		 * Checks run in this order: empty array interval, undetermined updated interval, symbolic
		 * relation, numeric bounds, and finally a length fact. The first check that decides
		 * returns, and null means no report.
		 */
		private String checkIfSizeIsOutsideBufferRangeAndUpdateSizeValueString(ISimpleExpression size, ArrayOverflowRuleEnforcer.Interval sizeInterval, ILValue buffer, ArrayOverflowRuleEnforcer.Interval arrayInterval, IModelGeneralType bufferElementType, long elementSize) {
			// 1. Check if size is > array indexes ranges.
			// If array length is negative, skip the check.
			if (arrayInterval.isFullyDetermined() // don't make checks for undetermined indexes
					&& ArrayOverflowRuleEnforcer.getInt((IntegerConstant)arrayInterval._highIndex) < ArrayOverflowRuleEnforcer.getInt((IntegerConstant)arrayInterval._lowIndex)) {
				return null;
			}
			// The buffer's index interval is rescaled from the buffer element type's component
			// size and the pointer element size, so it can be compared with the element count.
			ArrayOverflowRuleEnforcer.Interval updatedArrayInterval = getUpdatedArrayInterval(arrayInterval, UModelGeneralType.getArrayComponentSize(bufferElementType), elementSize);
			
			// If updated array interval is not fully determined and size_axis_low > array_axis_high, return null
			if (!updatedArrayInterval.isFullyDetermined() && isGreater(sizeInterval._lowIndex, arrayInterval._highIndex)) {
				return null;
			}
			
			// If the array's high index and the size's low value are linked through the
			// inequalities graph or through facts, the code is taken to bound the size against the
			// array, and nothing is reported.
			if (arrayInterval.isDetermined() && sizeInterval.isDetermined() && isThereAnyRelation(arrayInterval._highIndex, sizeInterval._lowIndex)) {  
				return null;
			}
			
			// The bounds stay null unless the size interval holds integer constants at both ends;
			// a null bound skips its comparison below.
			BigInteger intervalHighBound = null;
			BigInteger intervalLowBound = null;
			if (sizeInterval.isFullyDetermined()) {
				intervalHighBound = BigInteger.valueOf(((IntegerConstant)sizeInterval._highIndex).getNumber().longValue());
				intervalLowBound = BigInteger.valueOf(((IntegerConstant)sizeInterval._lowIndex).getNumber().longValue());
			}

			Value sizeValue = USimulationState.getValue(getSimulationContext(), size);
			if (sizeValue instanceof UnknownValue) {
				UnknownValue sizeUnknownValue = (UnknownValue) sizeValue;
				// When the size was cast through other unknown values, their graph bounds can
				// narrow the interval.
				UnknownValue lastCastValue = ULValueConstraint.getLastCastValue(getState(), sizeUnknownValue);
				if (!lastCastValue.equals(sizeUnknownValue)) { // if unknown value was casted to different unknown values
					BigInteger lowestUpperBound = getLowestUpperBoundFromCastedValues(lastCastValue);
					// The smaller upper bound wins. For example, an interval high of 1000 and a
					// cast bound of 255 give 255.
					if (lowestUpperBound != null && (intervalHighBound == null || intervalHighBound.compareTo(lowestUpperBound) == 1)) {
						intervalHighBound = lowestUpperBound;
					}
					
					BigInteger lowestLowerBound = getLowestLowerBoundFromCastedValues(lastCastValue, sizeUnknownValue);
					// The smaller lower bound wins. For example, a low of 0 and a cast bound of
					// -128 give -128, which can then trip the low check.
					if (lowestLowerBound != null && (intervalLowBound == null || intervalLowBound.compareTo(lowestLowerBound) == 1)) {
						intervalLowBound = lowestLowerBound;
					}
				}
			}
			
			if (updatedArrayInterval.isFullyDetermined()) {
				// Example: updated array interval 0..9 and size high bound 12. Since 12 > 9, the
				// result is ">= 9".
				if (intervalHighBound != null && 
						intervalHighBound.compareTo(BigInteger.valueOf(ArrayOverflowRuleEnforcer.getInt((IntegerConstant)updatedArrayInterval._highIndex))) == 1) {
					return _ERROR_MSG_SIZE_TOO_HIGH + ArrayOverflowRuleEnforcer.getInt((IntegerConstant)updatedArrayInterval._highIndex);
				}
				// Example: updated low index 0 and size low bound -1. Since -1 < 0, the result is
				// "<= -1".
				if (intervalLowBound != null && 
						intervalLowBound.compareTo(BigInteger.valueOf(ArrayOverflowRuleEnforcer.getInt((IntegerConstant)updatedArrayInterval._lowIndex))) == -1) {
					return _ERROR_MSG_SIZE_TOO_LOW;
				}
			}
			
			// 2. Check if size is defined lower then incremented max array index (size axis < array_axis_high+1)
			if (intervalHighBound == null && !isThereCorrectRelationBetweenSizeAndArrayLength(sizeValue, buffer)) {
				return updatedArrayInterval.isFullyDetermined() ?
					_ERROR_MSG_SIZE_TOO_HIGH + ArrayOverflowRuleEnforcer.getInt((IntegerConstant)updatedArrayInterval._highIndex)
					: ""; //$NON-NLS-1$
			}
			return null;
		}
		
		/**
		 * Does a depth-first search from value2 through the unknown values of its facts. The
		 * shared visited set stops cycles and checks each value once per search. It succeeds on
		 * equality or on any ordering the rule state's inequalities graph knows.
		 */
		private boolean isThereAnyRelation(UnknownValue value1, UnknownValue value2, final Set<UnknownValue> visited) {
			if (!visited.add(value2)) {
				return false;
			}
			
			if (value1.equals(value2)) {
				return true;
			}
			
			InequalitiesGraph graph = ((ArrayOverflowRuleEnforcer.ArrayOverflowRuleState)getState()).getInequalitiesGraph();
			
			if (graph.compare(value1, value2) != null) {
				return true;
			}
			
			PathSimulationState state = getPath().getSimulationState();
			
			// A Holder is used because the anonymous visitor cannot assign a local variable. The
			// loop does not stop early, so every fact is still visited after a match.
			final Holder<Boolean> result = new Holder<Boolean>(false);
			
			for (IFact fact : state.getFacts(value2)) {
				fact.visitValues(new IUnknownValueVisitor() {
					
					@Override
					public void visitUnknownValue(UnknownValue value) {
						if (isThereAnyRelation(value1, value, visited)) {
							result.set(true);
						}
					}
				});
			}
			
			return result.get();
		}
		
		/**
		 * Relations are only searched between two unknown values; constants or other values never
		 * count as related.
		 */
		private boolean isThereAnyRelation(Value value1, Value value2) {
			if (value1 instanceof UnknownValue && value2 instanceof UnknownValue) {
				return isThereAnyRelation((UnknownValue) value1, (UnknownValue) value2, new HashSet<UnknownValue>());
			}
			return false;
		}
		
		/**
		 * Takes the minimum over the path graph's lowest upper bounds of all casts of the value.
		 * For example, bounds 255 and 65535 give 255. The result is null if no cast has an upper
		 * bound.
		 */
		private BigInteger getLowestUpperBoundFromCastedValues(UnknownValue lastCastValue) {
			BigInteger lowestUpperBound = null;
			
			Set<UnknownValue> allHighValueCasts = ULValueConstraint.getAllCastValues(getState(), lastCastValue);
			for (UnknownValue value : allHighValueCasts) {
				BigInteger valueLowestUpperBound = getPath().getSimulationState().getInequalitiesGraph().getLowestUpperBound(value);
				if (valueLowestUpperBound != null && 
						(lowestUpperBound == null || lowestUpperBound.compareTo(valueLowestUpperBound) == 1)) {
					lowestUpperBound = valueLowestUpperBound;
				}
			}
			
			return lowestUpperBound;
		}

		/**
		 * The size value itself is removed, and the minimum of the other casts' highest lower
		 * bounds is kept. For example, -128 and 0 give -128.
		 */
		private BigInteger getLowestLowerBoundFromCastedValues(UnknownValue lastCastValue, UnknownValue sizeUnknownValue) {
			BigInteger lowestLowerBound = null;
			
			Set<UnknownValue> allLowValueCasts = ULValueConstraint.getAllCastValues(getState(), lastCastValue);
			allLowValueCasts.remove(sizeUnknownValue);
			for (UnknownValue value : allLowValueCasts) {
				BigInteger valueHighestLowerBound = getPath().getSimulationState().getInequalitiesGraph().getHighestLowerBound(value);
				if (valueHighestLowerBound != null && 
						(lowestLowerBound == null || lowestLowerBound.compareTo(valueHighestLowerBound) == 1)) {
					lowestLowerBound = valueHighestLowerBound;
				}
			}
			
			return lowestLowerBound;
		}

		/**
		 * Returns true only when the size is unknown, the buffer refers to an array region whose
		 * value is unknown and has a LENGTH fact, and the size's fact against that length
		 * qualifies.
		 */
		private boolean isThereCorrectRelationBetweenSizeAndArrayLength(Value sizeValue, ILValue buffer) {
			if (sizeValue instanceof UnknownValue) {
				PathSimulationState state = getPath().getSimulationState();
				ISimulationContext simulationContext = getSimulationContext();
				Region bufferRegion = USimulationStateReading.getRegion(state, buffer);
				UnknownValue arrayLength = null;
				Region referenceTarget = USimulationStateReading.getReferenceTarget(state, bufferRegion);
				if (referenceTarget instanceof ArrayRegion) {
					Value arrayValue = USimulationState.getRegionValue(simulationContext, referenceTarget);
					if (arrayValue instanceof UnknownValue) {
						arrayLength = findLengthFromFact((UnknownValue) arrayValue);
					}
				}
				if (arrayLength != null && isValueLowerThanIncrementedArrayLength((UnknownValue) sizeValue, arrayLength)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Finds the array length in a LENGTH fact of the given unknown value.
		 * Works only for unknown values.
		 */
		private UnknownValue findLengthFromFact(UnknownValue unknownValue) {
			// The first LENGTH fact found wins, and its left-hand side is cast to an unknown
			// value.
			Collection<IFact> facts = getPath().getSimulationState().getFacts(unknownValue);
			for (IFact fact : facts) {
				if (fact instanceof NAryExpressionFact) {
					NAryExpressionFact formula = (NAryExpressionFact) fact;
					if (formula.getExpression().getOperator() == StringOperator.LENGTH) {
						return (UnknownValue) formula.getLeftHandSide();
					}
				}
			}
			return null;
		}
		
		private boolean isValueLowerThanIncrementedArrayLength(UnknownValue sizeValue, UnknownValue arrayLength) {
			// The length counts as bounding the size when its entry in the useful-facts map
			// carries an integer of at least -1.
			Map<UnknownValue, Integer> facts = UOverflowRules.getUsefulFacts(sizeValue, getPath().getSimulationState(), true);
			for (Map.Entry<UnknownValue, Integer> fact : facts.entrySet()) {
				if (fact.getKey().equals(arrayLength) && fact.getValue().intValue() >= -1) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Formats error pattern 0 when the array bounds are numeric. Otherwise it uses pattern 1,
		 * with null length and size arguments.
		 */
		protected String constructMessage(ITyped array, long elementSize, ArrayOverflowRuleEnforcer.Interval arrayInterval, String sErrorMessageSizeValue) {
			NewBufferOverflowRuleEnforcer.BufferPathValueDumper pathDumper = new NewBufferOverflowRuleEnforcer.BufferPathValueDumper();
			String sExpression = _expressionDumper.getPresentationForExpression(getPath(), array, pathDumper);

			int iMsgIndex = 0;
			String sArrayLength = null;
			String sArraySize = null;
			if (arrayInterval.isFullyDetermined()) {
				int arrayLow = ArrayOverflowRuleEnforcer.getInt((IntegerConstant) arrayInterval._lowIndex);
				int arrayHigh = ArrayOverflowRuleEnforcer.getInt((IntegerConstant) arrayInterval._highIndex);
				// Bounds of one sign are shown as a range. For example, 2..5 with element size 2
				// gives "2...5" and (5-2+1)*2 = 8. A low bound of 0 takes the else branch, so 0..9
				// with element size 4 gives length "10" and size "40".
				if ((arrayLow < 0 && arrayHigh < 0) || (arrayLow > 0 && arrayHigh > 0)) { // all value should be from the same sign
					sArrayLength = String.valueOf(arrayLow) + "..." + String.valueOf(arrayHigh); //$NON-NLS-1$
					sArraySize = String.valueOf((arrayHigh - arrayLow + 1) * elementSize);
				} else {
					sArrayLength = String.valueOf(arrayHigh + 1);
					sArraySize = String.valueOf((arrayHigh + 1) * elementSize);
				}
			} else {
				iMsgIndex = 1; // use alternate message pattern then
			}
			// Pattern arguments, in order: the buffer expression, its element type name, the
			// length, the size fragment from the range check, and the byte size.
			return UFormat.format(getDescriptor().getErrorMessagePatterns()[iMsgIndex], new Object[] { 
					sExpression, 
					UModelGeneralType.getArrayElementType(array.getType()).getName(), 
					sArrayLength,
					sErrorMessageSizeValue,
					sArraySize });
		}
	}

}
