/*
 * Checks whether a modeled buffer-using call can pass an element count that exceeds the buffer it
 * is given. The constructor parses a buffer-usage model through BufferUsageInterpreter, which
 * turns the buffer, size and offset attributes of each method into a BufferUsageDescriptor. At
 * each method entry, BufferUsageMatcher looks up that descriptor and splits it into one
 * SingleBufferDescriptor per buffer parameter. It then branches the rule state with a
 * SuspiciousPointTransition for every buffer that passes its checks. Each transition initializes
 * the BufferOverflowRuleState with the count as index, the buffer as array and the element size,
 * and tracks the count's region. The state then compares the count, scaled by element sizes,
 * against the array length through an ExcludedValueChecker that wraps the inherited checker.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.utils.UTypes;
import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.flowanalysis.common.core.rules.IStateTransition;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.backward.BackwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.backward.array.BufferOverflowRuleEnforcer.BufferUsageDescriptor.SingleBufferDescriptor;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.ULanguage;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.IncompleteModelException;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAspectInterpreter;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelRedefinitionException;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class BufferOverflowRuleEnforcer extends BoundsCheckingRuleEnforcer {

	/**
	 * Maps a method call to the BufferUsageDescriptor that the model gives its target method; a
	 * null result means the call is not modeled as a buffer user.
	 */
	private final MethodCallMatcher<BufferUsageDescriptor> _bufferUsageMethodsModeler;

	protected BufferOverflowRuleEnforcer(InputStream bufferUsageModel, IBoundsCheckingRuleExtension extension,
			ParameterizableMap parameters) {
		super(extension, parameters);
		// The model is read from this single stream, and only the BUFFER_USAGE aspect is fetched,
		// which is the aspect getAspect reports for every attribute.
		IModelersBuilder<BufferUsageDescriptor> modelersBuilder = UModels.buildModel(new InputStream[] { bufferUsageModel },
																					 new BufferUsageInterpreter());
		_bufferUsageMethodsModeler = new MethodCallMatcher<BufferUsageDescriptor>(modelersBuilder.getModeler(ModelAspectId.BUFFER_USAGE));
	}

	@Override
	protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
		return new BufferUsageMatcher(state);
	}

	@Override
	protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
		return new BufferOverflowRuleState(startingPath, trackedSetFactory, true);
	}

	@Override
	protected String getErrorMessagePattern(BoundsCheckingRuleState state) {
		// An element size above one, set by the last initialize call, selects the second message
		// pattern. For example, a size of 4 picks index 1, while a size of exactly 1 falls back to
		// the inherited pattern.
		if (((BufferOverflowRuleState)state)._bufferElementSize.compareTo(BigInteger.ONE) > 0) {
			return getDescriptor().getErrorMessagePatterns()[1];
		}
		return super.getErrorMessagePattern(state);
	}

	protected class BufferUsageMatcher extends BackwardSuspiciousPointMatcher {

		protected BufferUsageMatcher(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public void preInitialization(IPathElement element) {
			// Only method entries can carry a buffer call, matching canBeSuspiciousPointImpl.
			if (!(element instanceof MethodEntering)) {
				return;
			}
			MethodEntering methodEntering = (MethodEntering)element;
			IMethodCall methodCall = methodEntering.getMethodCall();
			BufferUsageDescriptor descriptor = _bufferUsageMethodsModeler.getAssociatedObject(methodCall,
																							  methodEntering.getTargetMethod(),
																							  getState().getSimulationState()); 
			if (descriptor == null) {
				return;
			}

			// One transition is collected for each buffer parameter that passes
			// checkSuspiciousPoint; a buffer that fails is skipped without affecting the others.
			Collection<SingleBufferDescriptor> singleDescriptors = descriptor.getSingleBufferDescriptors(methodCall);
			Collection<IStateTransition> transitions = new ArrayList<IStateTransition>(singleDescriptors.size());
			for (SingleBufferDescriptor singleDescriptor: singleDescriptors) {
				if (checkSuspiciousPoint(methodCall, singleDescriptor)) {
					transitions.add(createSuspiciousPointTransition(methodCall, singleDescriptor, descriptor));
				}
			}
			// With no qualifying buffer the state is not branched at all; otherwise all
			// transitions are handed to branch in one call.
			if (!transitions.isEmpty()) {
				getState().getStateTransitions()
					.branch(getState(), transitions.toArray(new IStateTransition[transitions.size()]));
			}
		}

		/**
		 * A buffer qualifies only if its argument is an lvalue, its element type can be resolved
		 * and the rule state accepts it as an array expression. getSuspiciousRegion later casts
		 * the buffer to ILValue and reads the element type's size, relying on these checks having
		 * passed.
		 */
		protected boolean checkSuspiciousPoint(IMethodCall methodCall, SingleBufferDescriptor descriptor) {
			ISimpleExpression bufferExpression = descriptor.getBuffer(methodCall);
			if (!(bufferExpression instanceof ILValue)) {
				return false;
			}
			IModelGeneralType unitType = descriptor.getBufferElementType(methodCall);
			if (unitType == null) {
				return false;
			}

			return getRuleState(this).checkCanBeInitialized((ILValue)bufferExpression);
		}

		protected IStateTransition createSuspiciousPointTransition(IMethodCall methodCall,
																   SingleBufferDescriptor singleDescriptor,
																   BufferUsageDescriptor descriptor)
		{
			return new SuspiciousPointTransition(methodCall, singleDescriptor, descriptor);
		}

	}

	protected class BufferOverflowRuleState extends BoundsCheckingRuleState {

		/**
		 * Size of one buffer element, replaced on each initialize; it starts at one, so the
		 * error-message test sees no scaling before any call.
		 */
		private BigInteger _bufferElementSize = BigInteger.ONE;
		/**
		 * Type remembered by arrayLengthKnown; it stays null until an array length has been found.
		 */
		private IModelGeneralType _arrayElementType = null;
		/**
		 * createRuleState passes true, so states built by this enforcer check the lower bound in
		 * their wrapping checker.
		 */
		private final boolean _shouldCheckLowerBound;

		protected BufferOverflowRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory,
				boolean shouldCheckLowerBound) {
			super(path, trackedSetFactory);
			_shouldCheckLowerBound = shouldCheckLowerBound;
		}

		/**
		 * When any buffer parameter is deref-affected, the index is bound to each distinct scalar
		 * region that the traverser reports for the call, in the order reported. A region that
		 * appears twice is initialized only once, as decided by the list's equals check, and
		 * non-scalar regions are ignored. Otherwise the inherited two-argument form binds the
		 * index to the array expression directly.
		 */
		void initialize(IMethodCall methodCall, ITyped indexExpression, ILValue arrayExpression,
				BigInteger bufferElementSize, BufferUsageDescriptor descriptor) {

			_bufferElementSize = bufferElementSize;
			if (descriptor.containDerefAffected()) {
				Collection<Region> affectedRegions = BUFFER_TRAVERSER.getAffectedRegions(methodCall, descriptor,
						getSimulationContext());
				List<Region> initializedRegions = new ArrayList<Region>();
				for (Region region : affectedRegions) {
					if (region instanceof ScalarRegion && !initializedRegions.contains(region)) {
						initializedRegions.add(region);
						super.initialize(indexExpression, arrayExpression, (ScalarRegion)region);
					}
				}
			} else {
				super.initialize(indexExpression, arrayExpression);
			}
		}

		@Override
		protected void arrayLengthKnown(RefineableGeneralType arrayRegionType, BigInteger arrayLength,
				IModelGeneralType arrayElementType, BigInteger shift) {

			// The element type is stored and the checker reset before the inherited handling runs,
			// so the rebuilt checker and getArrayElementType both see the new type.
			_arrayElementType = arrayElementType;
			resetChecker();
			super.arrayLengthKnown(arrayRegionType, arrayLength, arrayElementType, shift);
		}

		@Override
		boolean checkCanBeInitialized(ILValue arrayExpression) {

			// Rejecting here makes checkSuspiciousPoint drop the buffer, so no transition is
			// created for it.
			if (arrayExpression instanceof ArrayElementAccess) {
				// this arrays are not supported in current implementation of simulation
				Logger.INSTANCE.debug("Skip suspicious point. Multidimensional arrays not supported"); //$NON-NLS-1$
				if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
					Logger.INSTANCE.debug("Path: " + getPath()); //$NON-NLS-1$
				}
				return false;
			}
			return super.checkCanBeInitialized(arrayExpression);
		}

		// prefers the element type remembered in arrayLengthKnown
		@Override
		public IModelGeneralType getArrayElementType() {
			// When a type was remembered, its element type is returned rather than the type
			// itself.
			return _arrayElementType != null ? UModelGeneralType.getElementType(_arrayElementType) : super.getArrayElementType();
		}

		// the constant length is multiplied by the dimension of every nested array type;
		// an unknown nested dimension gives no length
		@Override
		protected Value calculateArrayLength(ArrayRegion arrayRegion) {

			// For example, a region of length 4 whose component type is an array of dimension 8 of
			// a non-array type gives 4 * 8 = 32. A length that is not an integer constant also
			// gives null.
			Value arraySizeValue = arrayRegion.getLength();
			if (arraySizeValue instanceof IntegerConstant) {
				IntegerConstant arraySize = (IntegerConstant)arraySizeValue;
				BigInteger length = arraySize.getValue();
				for (RefineableGeneralType elementType = arrayRegion.getGeneralType().getComponentType(); elementType != null
						&& elementType.isArray(); elementType = elementType.getComponentType()) {

					int arrayDimension = elementType.getArrayDimension();
					if (arrayDimension == -1) {
						return null;
					}
					length = length.multiply(BigInteger.valueOf(arrayDimension));
				}
				// The result keeps the integer type of the original length constant.
				return IntegerConstant.get(arraySize.getType(), length);
			}
			return null;
		}

		@Override
		protected boolean isSolidMemoryChunk() {
			return true;
		}

		@Override
		protected AbstractOutOfBoundsChecker customizeChecker(AbstractOutOfBoundsChecker checker) {
			// Every checker the inherited code builds is wrapped, so the -1 exclusion and the
			// lower-bound flag apply to all checks of this state.
			return new ExcludedValueChecker(checker, _shouldCheckLowerBound);
		}

		@Override
		protected IUnknownValuesInterval customizeIntervalForCheck(IUnknownValuesInterval indexInterval) {
			// Builds the checked interval from the state's own index interval together with the
			// array element size, the buffer element size set by initialize, and MINUS_ONE.
			return new TransformedUnknownValuesInterval(getIndexInterval(), getArrayElementSize(), _bufferElementSize,
					MINUS_ONE);
		}

		/**
		 * Traverser used by initialize to collect the regions a call affects; each rule state
		 * instance creates its own.
		 */
		public final AffectedValuesTraverser BUFFER_TRAVERSER = new AffectedValuesTraverser(true, false, false);
	}

	protected static class ExcludedValueChecker extends AbstractOutOfBoundsChecker {

		protected ExcludedValueChecker(AbstractOutOfBoundsChecker originalChecker, boolean shouldCheckLowerBound) {
			super(originalChecker._indexTypeInterval.shift(MINUS_ONE));
			this._originalChecker = originalChecker;
			_shouldCheckLowerBound = shouldCheckLowerBound;
		}

		/**
		 * Not final because deepClone replaces it with the clone of the wrapped checker.
		 */
		private AbstractOutOfBoundsChecker _originalChecker = null;
		private final boolean _shouldCheckLowerBound;

		@Override
		protected IntegerInterval getPossibleIndexesInterval() {
			// Possible indexes come from the wrapped checker's interval, passed through this
			// checker's getIntervalWithTypeRestriction.
			return getIntervalWithTypeRestriction(_originalChecker.getInterval().getPossibleInterval());
		}

		@Override
		public IntegerInterval[] getOutOfBoundsIntervals(IntegerInterval bounds, AbstractSimulationState simulationState) {
			return _originalChecker.getOutOfBoundsIntervals(bounds, simulationState);
		}

		/**
		 * Same as the original checker, except that no out of bounds index is reported when -1 is among the
		 * possible values.
		 */
		@Override
		protected boolean isPossibleIndexesOutOfBounds(IntegerInterval bounds, IntegerInterval possibleValues) {

			// With no known possible values, the wrapped checker's answer is kept unchanged. For
			// example, possible values [-1, 10] against a length of 8 give false, while [0, 10]
			// give whatever the wrapped checker reports.
			boolean originalResult = _originalChecker.isPossibleIndexesOutOfBounds(bounds, possibleValues);
			if (possibleValues == null) {
				return originalResult;
			}
			return originalResult && !possibleValues.contains(MINUS_ONE);
		}

		@Override
		protected IUnknownValuesInterval getInterval() {
			return _originalChecker.getInterval();
		}

		@Override
		public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
			// The shallow clone is registered in the map first; it shares the wrapped checker
			// until the next step replaces it with that checker's clone, looked up through the
			// same map.
			ExcludedValueChecker clone = (ExcludedValueChecker)clone();
			clones.put(this, clone);
			clone._originalChecker = (AbstractOutOfBoundsChecker)UDeepCloning.getClone(clones, _originalChecker);
			return clone;
		}

		@Override
		protected boolean shouldCheckLowerBound() {
			return _shouldCheckLowerBound;
		}
	}

	/**
	 * Serves as the value excluded by ExcludedValueChecker, as the shift for its type interval and
	 * as an argument of the transformed check interval.
	 */
	static final BigInteger MINUS_ONE = BigInteger.valueOf(-1L);
	static final BigInteger ZERO = BigInteger.valueOf(0L);

	@Override
	public boolean canBeSuspiciousPointImpl(IPathElement element) {
		return element instanceof MethodEntering;
	}

	/**
	 * Holds one method's buffer-usage model: the parameter indexes of the size and offset, whether
	 * each is measured as a string length, and the element type name for each buffer parameter,
	 * keyed by parameter index.
	 */
	public static class BufferUsageDescriptor extends ModelMethodDescriptor {
		public BufferUsageDescriptor(ModelAspectId aspect, IMethodDescriptor.LValueDescriptor[] parametersDescriptors, int size,
																		 boolean isSizeStrlen,
																		 int offset,
																		 boolean isOffsetStrlen,
																		 Map<Integer, String> sBufferElementType,
																		 boolean zeroNotPossible,
																		 Map<Integer, Boolean> canBeExcludedWhenZeroTerminated,
																		 int constantNumberOfElements,
																		 boolean asteriskIgnoresData)
		{
			super(aspect, parametersDescriptors, null, null);
			_size = size;
			_isSizeStrlen = isSizeStrlen;
			_offset = offset;
			_isOffsetStrlen = isOffsetStrlen;
			_sBufferElementType = sBufferElementType;
			_zeroNotPossible = zeroNotPossible;
			_canBeExcludedWhenZeroTerminated = canBeExcludedWhenZeroTerminated;
			_constantNumberOfElements = constantNumberOfElements;
			_asteriskIgnoresData = asteriskIgnoresData;
		}

		/**
		 * Buffers are numbered from 1 in the key order of the element-type map, and every
		 * descriptor shares the same size and offset indexes. canBeExcluded is true when the
		 * buffer's index is a key of the zero-terminated map, whatever value it maps to.
		 */
		public Collection<SingleBufferDescriptor> getSingleBufferDescriptors(IMethodCall methodCall) {
			Collection<SingleBufferDescriptor> descriptors = new ArrayList<SingleBufferDescriptor>();
			int i = 1;
			for (Integer key : _sBufferElementType.keySet()) {
				descriptors.add(new SingleBufferDescriptor(key, i, _size, _isSizeStrlen, _offset, _isOffsetStrlen,
						_sBufferElementType.get(key), _zeroNotPossible, methodCall, _canBeExcludedWhenZeroTerminated
								.containsKey(key), _constantNumberOfElements, _asteriskIgnoresData));
				i++;
			}
			return descriptors;
		}

		/**
		 * Returns true as soon as one buffer parameter's descriptor is deref-affected; this
		 * decides which initialize path the rule state takes.
		 */
		public boolean containDerefAffected() {
			for (Integer key : _sBufferElementType.keySet()) {
				if (getParameterDescriptor(key).isDerefAffected()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * View of one buffer parameter of a modeled call; its accessors read arguments of the
		 * given call by parameter index.
		 */
		public final static class SingleBufferDescriptor implements Serializable {
			SingleBufferDescriptor(int buffer, int bufferNumber, int size, boolean isSizeStrlen, int offset,
					boolean isOffsetStrlen, String bufferElementType, boolean zeroNotPossible, IMethodCall methodCall,
					boolean canBeExcluded, int constantNumberOfElements, boolean asteriskIgnoresData) {
				_buffer = buffer;
				_bufferNumber = bufferNumber;
				_size = size;
				_isSizeStrlen = isSizeStrlen;
				_offset = offset;
				_isOffsetStrlen = isOffsetStrlen;
				_bufferElementType = bufferElementType;
				_zeroNotPossible = zeroNotPossible;
				_methodCall = methodCall;
				_canBeExcluded = canBeExcluded;
				_constantNumberOfElements = constantNumberOfElements;
				_asteriskIgnoresData = asteriskIgnoresData;
			}

			public IMethodCall getMethodCall() {
				return _methodCall;
			}

			public boolean isDestanationBuffer() {
				// Only the buffer at parameter index 0 counts as the destination.
				return _buffer == 0;
			}

			public boolean isSizeStrlen() {
				return _isSizeStrlen;
			}

			public boolean isOffsetStrlen() {
				return _isOffsetStrlen;
			}
			
			public ISimpleExpression getNumberOfElements(IMethodCall methodCall) {
				// A non-negative constant count yields an int constant in the calling method's
				// language dialect; any negative value falls back to the argument at the size
				// index.
				if (_constantNumberOfElements >= 0) {
					return IntegerConstant.get(ULanguage.getInt(methodCall.getCfg().getMethod().getLanguageDialect()),
							BigInteger.valueOf(_constantNumberOfElements));
				} else {
					return getParameter(methodCall, _size);					
				}
			}

			public ISimpleExpression getBuffer(IMethodCall methodCall) {
				return getParameter(methodCall, _buffer);
			}

			public ISimpleExpression getOffset(IMethodCall methodCall) {
				// A negative offset index means no offset was modeled and gives null instead of an
				// argument.
				return _offset >= 0 ? getParameter(methodCall, _offset) : null;
			}

			public IModelGeneralType getBufferElementType(IMethodCall methodCall) {
				// Resolution runs in order. A non-varargs target without a modeled type name gives
				// null. Next comes the project's type of that name, and then, for a target not
				// flagged incomplete, the element type of the formal buffer parameter's array
				// type. Every failure is logged as a warning and gives null, which makes
				// checkSuspiciousPoint drop the buffer.
				long flags = methodCall.getTargetMethod().getFlags();
				if (!UFlags.isVarargs(flags) && _bufferElementType == null) {
					Logger.INSTANCE.warn("Element type not defined for method: " + methodCall.getTargetMethod()); //$NON-NLS-1$
					return null;
				}
				IModelProject project = getProject(methodCall);
				if (project == null) {
					Logger.INSTANCE.warn("project == null, hotspot ignored"); //$NON-NLS-1$
					return null;
				}
				IModelGeneralType bufferElementType = project.findGeneralType(_bufferElementType);
				if (bufferElementType != null) {
					return bufferElementType;
				}
				// fallback
				if (!UFlags.isIncomplete(flags)) {
					IModelGeneralType parameterType = UControlFlowElement.getFormalParameterType(methodCall, _buffer);
					return UModelGeneralType.getArrayElementType(parameterType);
				}
				Logger.INSTANCE.warn("Element type not defined for incomplete method: " + methodCall.getTargetMethod()); //$NON-NLS-1$
				return null;
			}

			public boolean isZeroNotPossible() {
				return _zeroNotPossible;
			}

			public boolean canBeExcluded() {
				return _canBeExcluded;
			}

			/**
			 * Prefers the method's own project and falls back to its declaring type's project; if
			 * both are missing, the result is null.
			 */
			private static IModelProject getProject(IMethodCall methodCall) {
				IModelMethod method = methodCall.getCfg().getMethod();
				IModelType declaringType = method.getDeclaringType();
				IModelProject project = method.getProject();
				if (project == null && declaringType != null) {
					return declaringType.getProject();
				}
				return project;
			}

			public int getBufferNumber() {
				return _bufferNumber;
			}

			public boolean asteriskIgnoresData() {
				return _asteriskIgnoresData;
			}

			/**
			 * An index past the last argument gives null rather than an exception.
			 */
			private static ISimpleExpression getParameter(IMethodCall methodCall, int index) {
				ISimpleExpression[] parameters = methodCall.getParameters();
				return parameters.length > index ? parameters[index] : null;
			}

			private static final long serialVersionUID = -2810288042035859123L;

			/**
			 * Parameter index of the buffer argument, which is also its key in the element-type
			 * map.
			 */
			private final int _buffer;
			/**
			 * One-based position among the buffers of the same descriptor.
			 */
			private final int _bufferNumber;
			private final int _size;
			private final boolean _isSizeStrlen;
			private final int _offset;
			private final boolean _isOffsetStrlen;
			private final String _bufferElementType;
			private final boolean _zeroNotPossible;
			private final IMethodCall _methodCall;
			private final boolean _canBeExcluded;
			private final int _constantNumberOfElements;
			private final boolean _asteriskIgnoresData;
		}

		private static final long serialVersionUID = 2303674297125565466L;
		private final int _size;
		private final boolean _isSizeStrlen;
		private final int _offset;
		private final boolean _isOffsetStrlen;
		private final Map<Integer, String> _sBufferElementType;
		private final boolean _zeroNotPossible;
		private final Map<Integer, Boolean> _canBeExcludedWhenZeroTerminated;
		private final int _constantNumberOfElements;
		private final boolean _asteriskIgnoresData;
	}

	/**
	 * Collects the attributes of one method model into fields that clearState resets and that end
	 * turns into a descriptor. Parameter attributes set the buffer types and the size and offset
	 * indexes, and the method attribute sets asteriskIgnoresData.
	 */
	private final static class BufferUsageInterpreter extends ModelAspectInterpreter {

		BufferUsageInterpreter() {
		}

		@Override
		public void clearState() {
			super.clearState();
			_size = -1;
			_isSizeStrlen = false;
			_offset = -1;
			_isOffsetStrlen = false;
			_sBufferElementType = new HashMap<Integer, String>();
			_zeroNotPossible = false;
			_canBeExcludedWhenZeroTerminated = new HashMap<Integer, Boolean>();
			_asteriskIgnoresData = false;
		}

		public boolean match(IMethodElement.Parameter paramElement, ModelAttribute attr) {
			return true;
		}

		@Override
		public void interpret(IMethodElement.Parameter paramElement, ModelAttribute attr) throws ModelException {
			String sAttributeName = attr.getAttributeName();
			if ("buffer".equals(sAttributeName)) { //$NON-NLS-1$
				super.interpret(paramElement, attr);
				int index = paramElement.getIndex();
				// A second buffer attribute on the same parameter is a redefinition. The element
				// type is null when the property is absent, which getBufferElementType treats as
				// undefined for non-varargs targets.
				if (_sBufferElementType.containsKey(index)) {
					throwRedefinitionException(paramElement, attr);
				}
				_sBufferElementType.put(index, attr.getProperty("elementType")); //$NON-NLS-1$
			} else if ("size".equals(sAttributeName)) { //$NON-NLS-1$
				// Size may be declared once per method. The object value "strlen" marks the count
				// as a string's length, and any other non-null object value is rejected.
				_size = getIndex(paramElement, attr, _size);
				String objectValue = attr.getProperty("object");
				if (_STRLEN.equals(objectValue)) {
					_isSizeStrlen = true;
				} else if (objectValue != null) {
					throw new IllegalArgumentException("Improper value of 'object' attribute for method" + getMethod() + " : " + objectValue);
				}
			} else if ("offset".equals(sAttributeName)) { //$NON-NLS-1$
				// Offset follows the same once-only and strlen rules as size.
				_offset = getIndex(paramElement, attr, _offset);
				String objectValue = attr.getProperty("object");
				if (_STRLEN.equals(objectValue)) {
					_isOffsetStrlen = true;
				} else if (objectValue != null) {
					throw new IllegalArgumentException("Improper value of 'object' attribute for method" + getMethod() + " : " + objectValue);
				}
			}
		}

		public boolean match(IMethodElement.Method methodElement, ModelAttribute attr) {
			return true;
		}

		public void interpret(IMethodElement.Method method, ModelAttribute attr) throws ModelException {
			// A missing property leaves the previous value. Any text other than true, ignoring
			// case, gives false, as Boolean.parseBoolean does.
			String asteriskIgnoresData = attr.getProperty("asteriskIgnoresData");
			if (asteriskIgnoresData != null) {
				_asteriskIgnoresData = Boolean.parseBoolean(asteriskIgnoresData);
			}
		}
		
		@Override
		public IModelDescriptor[] end() throws ModelException {
			// A method without buffer attributes yields no descriptor, while a method that has
			// buffers but no size is rejected; the offset stays optional.
			if (_sBufferElementType.isEmpty()) {
				return IModelDescriptor.EMPTY;
			} else if (_size == -1) {
				throw new IncompleteModelException("Property 'size' should be defined");
			}
			return super.end();
		}

		protected ModelMethodDescriptor createMethodDescriptor(ModelAspectId aspect, AffectedElementsCollector affectedElements)
				throws ModelException {
			// The constant element count is passed as UNINITIALIZED, so getNumberOfElements reads
			// the size argument for every descriptor built here.
			return new BufferUsageDescriptor(aspect, affectedElements.getParametersDescriptors(), _size, _isSizeStrlen,
					_offset, _isOffsetStrlen, _sBufferElementType, _zeroNotPossible, _canBeExcludedWhenZeroTerminated,
					UNINITIALIZED, _asteriskIgnoresData);
		}

		private int getIndex(IMethodElement.Parameter paramElement, ModelAttribute attr, int currentIndex) throws ModelRedefinitionException {
			// UNINITIALIZED equals the -1 that clearState sets, so any other value means the
			// attribute was already declared for this method.
			if (currentIndex != UNINITIALIZED) {
				throwRedefinitionException(paramElement, attr);
			}
			return paramElement.getIndex();
		}

		protected ModelAspectId getAspect(ModelAttribute attr) {
			return ModelAspectId.BUFFER_USAGE;
		}

		protected String getAttributeName() {
			return "buffer";
		}

		@Override
		protected IMethodDescriptor.LValueDescriptor getLValueDescriptor(ModelAttribute attr) {
			return super.getLValueDescriptor(attr);
		}

		protected IMethodDescriptor.LValueDescriptor getDefaultValueDescriptor() {
			return IMethodDescriptor.LValueDescriptor.AFFECTED;
		}

		private int _size = UNINITIALIZED;
		private boolean _isSizeStrlen = false;
		private int _offset = UNINITIALIZED;
		private boolean _isOffsetStrlen = false;
		private Map<Integer, String> _sBufferElementType = new HashMap<Integer, String>();
		private boolean _zeroNotPossible = false;
		private boolean _asteriskIgnoresData = false;
		private Map<Integer, Boolean> _canBeExcludedWhenZeroTerminated = new HashMap<Integer, Boolean>();

		private static final String _STRLEN = "strlen"; //$NON-NLS-1$

		private static final int UNINITIALIZED = -1;
	}

	/**
	 * Applied to one branch of the rule state per buffer; it initializes that state for the buffer
	 * and starts tracking the element count.
	 */
	protected static class SuspiciousPointTransition implements IStateTransition {

		protected SuspiciousPointTransition(IMethodCall methodCall, SingleBufferDescriptor singleDescriptor,
				BufferUsageDescriptor descriptor) {
			this._methodCall = methodCall;
			this._singleDescriptor = singleDescriptor;
			this._descriptor = descriptor;
		}

		@Override
		public void apply(RuleState ruleState) {

			// Region of the count argument, or null when the count is not an lvalue, such as a
			// constant; with null, nothing is tracked.
			Region region = getSuspiciousRegion(_methodCall, _singleDescriptor, _descriptor, ruleState);
			if (region != null) {
				// Only for a strlen-sized count whose string length is unknown does the tracked
				// value become one more than that length. An offset also measured by strlen adds
				// that offset string's length as well. For example, lengths L and M give a fresh
				// unknown value with the fact (L + 1) + M, and a known length keeps the original
				// region.
				if (_singleDescriptor.isSizeStrlen() && region instanceof ScalarRegion) {
					ISimulationContext simulationContext = ruleState.getSimulationContext();
					PathSimulationState simulationState = ruleState.getSimulationState();
					Value lengthValue = UStringsSimulation
							.getStringLength(simulationContext, (ScalarRegion)region);
					if (lengthValue instanceof UnknownValue) {
						IModelGeneralType integerType = UTypes.getIntegerType(ruleState.getLanguageDialect());
						UnknownValue indexValue = simulationState.createUnknownValue();
						simulationState.createBinaryExpressionFact(indexValue, new BinaryExpression(BinaryOperator.PLUS,
								(UnknownValue)lengthValue, UConstant.getOne(integerType)));

						ISimpleExpression offsetExpression = _singleDescriptor.getOffset(_methodCall);
						if (offsetExpression instanceof ILValue) {
							Region offsetRegion = USimulationState.getRegion(simulationContext, (ILValue)offsetExpression);
							if (_singleDescriptor.isOffsetStrlen() && offsetRegion instanceof ScalarRegion) {
								Value offsetLength = UStringsSimulation.getStringLength(simulationContext, (ScalarRegion)offsetRegion);
								BinaryExpression binaryExpression = new BinaryExpression(BinaryOperator.PLUS, indexValue, offsetLength);
								indexValue = simulationState.createUnknownValue();
								simulationState.createBinaryExpressionFact(indexValue, binaryExpression);
							}
						}
						// A fake region holding the derived value replaces the count's region, so
						// tracking follows the derived value instead of the argument.
						region = FakeRegionsFactory.create(indexValue, integerType, simulationState);
					}
				}
				ruleState.getRuleListener().addTracked(region);
			}
			// Violation search starts only once a suspicious point has been found and no violation
			// is recorded yet; the listener is cast because suspiciousPointFound is declared on
			// SuspiciousPointMatcher.
			if (((SuspiciousPointMatcher)ruleState.getRuleListener()).suspiciousPointFound()
					&& !ruleState.getRuleListener().hasViolation()) {
				ruleState.activateViolationSearch();
			}
		}

		@Override
		public final void simulationStateUnshared(RuleState ruleState) {
			return;
		}

		protected Region getSuspiciousRegion(IMethodCall methodCall, SingleBufferDescriptor singleDescriptor,
				BufferUsageDescriptor descriptor, RuleState state) {
			ISimpleExpression numberOfElements = singleDescriptor.getNumberOfElements(methodCall);
			ISimpleExpression bufferExpression = singleDescriptor.getBuffer(methodCall);

			// The element type cannot be null here because checkSuspiciousPoint rejected that case
			// before the transition was created, and the buffer cast to ILValue rests on the same
			// check.
			IModelGeneralType elementType = singleDescriptor.getBufferElementType(methodCall);

			// Element sizes of zero or below count as 1, so the state's buffer element size is
			// never below one.
			BigInteger elementSize = BigInteger.valueOf(Math.max(elementType.getSize(), 1));

			((BufferOverflowRuleState)state).initialize(methodCall, (ITyped)numberOfElements, (ILValue)bufferExpression, elementSize,
					descriptor);

			if (numberOfElements instanceof ILValue) {
				return USimulationState.getRegionNoListening(state.getSimulationContext(), (ILValue)numberOfElements);
			}
			return null;
		}

		private static final long serialVersionUID = 703532393863027597L;

		private final IMethodCall _methodCall;
		private final SingleBufferDescriptor _singleDescriptor;
		private final BufferUsageDescriptor _descriptor;
	}
}
