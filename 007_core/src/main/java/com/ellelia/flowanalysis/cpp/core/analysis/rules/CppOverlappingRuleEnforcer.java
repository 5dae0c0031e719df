/*
 * Detects calls whose source and destination buffers overlap, by checking the simulated state on
 * every path that starts at a method's leader. After each path element is simulated, the detector
 * first records std::array elements fetched with a constant index and carries those records
 * through assignments and casts. At each method exit it then matches the call against the model's
 * source, destination and byte-size aspects. When both buffers resolve to scalar regions holding
 * distinct unknown values whose byte distance can be worked out, and the size may exceed that
 * distance or is unknown, a violation is reported and the path goes on; the records live in the
 * per-path rule state and are copied when it is cloned.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateNumeric;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

public class CppOverlappingRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
	
	/**
	 * Each matcher takes the modeler for one aspect and, for a matched call, yields the descriptor
	 * that names the call's affected argument.
	 */
	final private IMethodCallMatcher<ModelMethodDescriptor> _srcBufferMatcher;
	final private IMethodCallMatcher<ModelMethodDescriptor> _dstBufferMatcher;
	final private IMethodCallMatcher<ModelMethodDescriptor> _sizeBufferByteMatcher;
	final private IMethodCallMatcher<ModelMethodDescriptor> _stdArrayOperatorMatcher;

	public CppOverlappingRuleEnforcer(InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
		
		// Each interpreter pairs a model aspect id with its name in the model, and each of the
		// four ids must appear here for the matching getModeler call below.
		IModelInterpreter[] aModelInterpreters = new IModelInterpreter[] {
				new SimpleModelAspectInterpreter(ModelAspectId.BUFFER_DEST, "buffer_dest"),
				new SimpleModelAspectInterpreter(ModelAspectId.BUFFER_SRC, "buffer_src"),
				new SimpleModelAspectInterpreter(ModelAspectId.BUFFER_BYTE_SIZE, "buffer_byte_size"),
				new SimpleModelAspectInterpreter(ModelAspectId.STD_ARRAY_OPERATOR, "std_array_operator")};
		// The single model stream is read once here, and all four matchers share the resulting
		// builder.
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[]{model}, aModelInterpreters);

		_srcBufferMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.BUFFER_SRC));
		_dstBufferMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.BUFFER_DEST));
		_sizeBufferByteMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.BUFFER_BYTE_SIZE));
		_stdArrayOperatorMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.STD_ARRAY_OPERATOR));
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new CppOverlappingVD(state);
	}
	
	@Override
	protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
		// The detector casts getState() to OverlappingRuleState, so the rule state must be this
		// subclass for the std::array records to exist.
		return new OverlappingRuleState(startingPath, trackedSetFactory);
	}

	private class CppOverlappingVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		protected CppOverlappingVD(RuleState ruleState) {
			super(ruleState);
		}
		
		@Override
		public void postSimulation(IPathElement element) {
			super.postSimulation(element);
			
			// Records are updated before the overlap check so that later elements on the path see
			// them.
			simulateStdArray(element);
			
			if (element instanceof MethodExit) {
				IMethodCall call = ((MethodExit) element).getMethodCall();				

				Pair<ILValue, ScalarRegion> srcPariRegion = getAccesedObjectRegion(call, _srcBufferMatcher);
				Pair<ILValue, ScalarRegion> dstPariRegion = getAccesedObjectRegion(call, _dstBufferMatcher);
				Value bufferSizeValue = getBufferSizeValue(call);
				
				// Both buffers must resolve to a region, but the size may be null, which
				// areOverlapped treats as an unbounded copy.
				if (srcPariRegion == null || dstPariRegion == null) {
					return;
				}

				if (areOverlapped(srcPariRegion.getSecond(), dstPariRegion.getSecond(), bufferSizeValue)) {
					String sSrc = UExpressionDumper.getPresentationForExpression(getPath(), srcPariRegion.getFirst());
					String sDest = UExpressionDumper.getPresentationForExpression(getPath(), dstPariRegion.getFirst());
					// The first error pattern takes the source presentation first and the
					// destination second.
					String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], sSrc, sDest);
					// Reporting does not stop the path, so one path can yield several overlap
					// reports.
					violateAndContinueFlow(sMessage);
				}
			}
		}

		// Remembers std::array elements accessed with a constant index, and propagates them through assignments
		private void simulateStdArray(IPathElement element) {
			OverlappingRuleState state = (OverlappingRuleState) getState();
			
			if (element instanceof MethodExit) {
				IMethodCall call = ((MethodExit) element).getMethodCall();
				IMethodDescriptor descriptor = _stdArrayOperatorMatcher.getAssociatedObject(call, call.getTargetMethod(), getState().getPath().getSimulationState());
				ISimpleExpression affectedExpression = UAffectedElement.getSingleAffectedElement(descriptor, call, getState());				
				
				if (affectedExpression instanceof ILValue) {
					// The first call parameter is read as the index, and only a constant index is
					// recorded; for a[2] the record holds 2, the target object a and the element
					// type.
					Value index = USimulationStateReading.getValue((AbstractSimulationState) state.getSimulationState(), call.getParameters()[0]);
					
					if (index instanceof IntegerConstant) {
						int intIndex = ((IntegerConstant) index).getNumber().intValue();
						// The element type of the operator's return type supplies the element size
						// that computeDifference later multiplies by.
						IModelGeneralType underlyingType = call.getDescriptor().getTargetMethod().getReturnGeneralType().getElementType();
						StdArrayIndex stdArrayIndex = new StdArrayIndex(intIndex, call.getDescriptor().getTargetObject(), underlyingType);
						state._stdArrayIndices.put((ILValue) affectedExpression, stdArrayIndex);
					}
				}
			} else if (element instanceof ISingleDefinition) {
				ISingleDefinition definition = (ISingleDefinition) element;
				IExpression operand = definition.getDefiningExpression();
				
				// A cast is unwrapped so that a value copied through it keeps the same record.
				if (definition.getDefiningExpression() instanceof CastOperatorExpression) {
					operand = ((CastOperatorExpression)definition.getDefiningExpression()).getValues()[0];
				}
				
				// The defined variable gets the same StdArrayIndex as its operand, so copies of an
				// element stay traceable.
				if (state._stdArrayIndices.containsKey(operand)) {
					state._stdArrayIndices.put(definition.getDefinedVariable(), state._stdArrayIndices.get(operand));					
				}
			}
		}

		/**
		 * Returns a constant size as it is, or reads the current value of an lvalue size argument;
		 * in any other case null is returned and treated as an unknown size.
		 */
		private Value getBufferSizeValue(IMethodCall methodCall) {
			IMethodDescriptor descriptor = _sizeBufferByteMatcher.getAssociatedObject(methodCall, methodCall.getTargetMethod(), getState().getPath().getSimulationState());
			ISimpleExpression affectedExpression = UAffectedElement.getSingleAffectedElement(descriptor, methodCall, getState());
			if (affectedExpression instanceof Value) {
				return (Value) affectedExpression;
			} else if (affectedExpression instanceof ILValue) {
				return USimulationStateReading.getValue(getPath().getSimulationState(), (ILValue) affectedExpression);
			}
			
			return null;
		}
		
		/**
		 * Returns the affected lvalue with its region, or null when the argument is missing, is
		 * not an lvalue, or its region is not scalar.
		 */
		private Pair<ILValue, ScalarRegion> getAccesedObjectRegion(IMethodCall methodCall, IMethodCallMatcher<ModelMethodDescriptor> methodMatcher) {			
			IMethodDescriptor descriptor = methodMatcher.getAssociatedObject(methodCall, methodCall.getTargetMethod(), getState().getPath().getSimulationState());
			ISimpleExpression affectedExpression = UAffectedElement.getSingleAffectedElement(descriptor, methodCall, getState());
			if (affectedExpression == null) {
				return null;
			}
			Region affectedRegion = affectedExpression instanceof ILValue ? USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue) affectedExpression) : null;
			if (!(affectedRegion instanceof ScalarRegion)) {
				return null;
			}
			return new Pair<ILValue, ScalarRegion>((ILValue) affectedExpression, (ScalarRegion) affectedRegion);
		}

		/**
		 * Scans the records in insertion order and returns the first one whose lvalue currently
		 * holds the given unknown value, or null when none does.
		 */
		private StdArrayIndex getStdArrayIndex(UnknownValue value) {
			OverlappingRuleState state = (OverlappingRuleState) getState();
			PathSimulationState pathState = getPath().getSimulationState();
			
			for (Map.Entry<ILValue, StdArrayIndex> entry : state._stdArrayIndices.entrySet()) {
				if (value.equals(USimulationStateReading.getValue(pathState, entry.getKey()))) {
					return entry.getValue();					
				}				
			}
			
			return null;
		}

		/**
		 * Returns a byte distance or null. The numeric state is asked first; failing that, both
		 * values must come from records with the same array object, e.g. elements 1 and 3 of
		 * 4-byte ints give 2 * 4 = 8. The size of the record's element type is then used.
		 */
		private Integer computeDifference(ScalarRegion srcRegion, UnknownValue srcValue, UnknownValue dstValue) {
			Integer diff = USimulationStateNumeric.getDifference(getPath().getSimulationState(), srcValue, dstValue);
			int size = -1;

			if (diff == null) {
				StdArrayIndex srcVal = getStdArrayIndex(srcValue);
				StdArrayIndex dstVal = getStdArrayIndex(dstValue);
				if (srcVal != null && dstVal != null && srcVal._array.equals(dstVal._array)) {
					diff = dstVal._index - srcVal._index;
					size = srcVal._type.getSize();
				}
			}

			IModelGeneralType generalType = srcRegion.getType();
			// Even the std::array fallback only yields a result when the source region's type is
			// an array or pointer.
			if (diff != null && (generalType.isArray() || generalType.isPointer())) {
				if (size == -1) {
					size = generalType.getElementType() != null ? generalType.getElementType().getSize() : -1;
				}
				// A missing element size gives null rather than an unscaled distance.
				return size == -1 ? null : diff * size;
			}
			
			return null;
		}

		private boolean areOverlapped(ScalarRegion srcRegion, ScalarRegion dstRegion, Value buferSizeValue) {
			UnknownValue srcValue = getUnknownValue(srcRegion);
			UnknownValue dstValue = getUnknownValue(dstRegion);
			
			// Two equal pointer values are never reported, since their difference alone cannot be
			// sized here.
			if (srcValue != null && dstValue != null && !srcValue.equals(dstValue)) {
				Integer diff = computeDifference(srcRegion, srcValue, dstValue);
				
				if (diff != null) {
					// With a distance of 8 bytes, a size that can break size <= 8 (such as 10) is
					// reported, while a size of 8 is not; an unknown size is always reported.
					return buferSizeValue == null || 
							ULValueConstraint.isConstraintBroken(getState(), buferSizeValue, new LValueSimpleConstraint(LValueSimpleConstraint.SimpleConstraintType.LESS_THAN_OR_EQUAL, BigInteger.valueOf(Math.abs(diff))));
				}
				
			}
			
			return false;
		}

		private UnknownValue getUnknownValue(Region region) {
			Value value = USimulationStateReading.getRegionValue(getPath().getSimulationState(), region);
			
			// Concrete values give null, so only symbolic pointer values take part in the
			// comparison.
			return (value instanceof UnknownValue) ? (UnknownValue)value : null;
		}
	}
	
	/**
	 * Records one std::array element read: its constant index, the array object it came from and
	 * the element type used for byte sizes.
	 */
	private static class StdArrayIndex {
		Integer     _index;
		ITyped      _array;
		IModelGeneralType _type;
		
		private StdArrayIndex(Integer index, ITyped array, IModelGeneralType type) {
			_index = index;
			_array = array;
			_type = type;
		}
	}
	
	private class OverlappingRuleState extends RuleState {

		private OverlappingRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
			super(path, trackedSetFactory);
		}
		
		/**
		 * Keys are the lvalues that hold an element, directly or through copies.
		 */
		private Map<ILValue, StdArrayIndex> _stdArrayIndices = new LinkedHashMap<ILValue, StdArrayIndex>();
		
		@Override
		public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException
		{
			// The map is rebuilt for each clone so that branched paths add records independently,
			// while the records themselves are reused.
			OverlappingRuleState state = (OverlappingRuleState)super.deepClone( clones );
			
			state._stdArrayIndices = new LinkedHashMap<ILValue, StdArrayIndex>();
			for (Map.Entry<ILValue, StdArrayIndex> entry : _stdArrayIndices.entrySet()) {
				state._stdArrayIndices.put(entry.getKey(), entry.getValue());
			}
			
			return state;
		}
	}
}
