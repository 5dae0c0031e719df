/*
 * Finds buffer overflows at calls to modelled methods whose buffer arguments would be read or
 * written past the buffer's simulated bounds. A BufferUsageInterpreter turns the buffer-usage
 * model stream into BufferUsageDescriptor objects, which a MethodCallMatcher holds. On each
 * MethodEntering along a simulated path, the detector looks up the callee's descriptor and turns
 * each described buffer's size argument into one or more index intervals. Those intervals are
 * checked against the buffer's array interval, rescaled by element sizes, and a violation carries
 * a message built from the rule descriptor's error patterns. Vectors returned by calls are
 * registered as tracked regions, and a path dumper records whether a string constant was printed
 * so subclasses can choose a string-literal message.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.dumper.LValueDumper;
import com.ellelia.flowanalysis.common.cfg.dumper.TempVarDumper;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.collector.TempVarDefinitionsCollector;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.flowanalysis.common.core.graph.IEdge;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraphVertexValue;
import com.ellelia.flowanalysis.common.core.graph.UnknownValueVertexValue;
import com.ellelia.flowanalysis.common.core.graph.Vertex;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.PathValueDumper;
import com.ellelia.flowanalysis.common.core.rules.util.BufferUsageDescriptor;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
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
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class NewBufferOverflowRuleEnforcer extends ArrayOverflowRuleEnforcer {

	/**
	 * Looks up the BufferUsageDescriptor for a call from the BUFFER_USAGE aspect of the model
	 * built in the constructor; a null lookup means the callee is not modelled.
	 */
	private final MethodCallMatcher<BufferUsageDescriptor> _bufferUsageMethodsModeler;

	/**
	 * @param bufferOverflowModel - buffer overflow model
	 * @param stringSizeModel - string size model
	 * @param parameters - parameter map
	 * @param descriptor - rule descriptor
	 */
	public NewBufferOverflowRuleEnforcer( InputStream bufferOverflowModel, InputStream stringSizeModel, ParameterizableMap parameters, IRuleDescriptor descriptor ) {
		// A constant number of elements of -1 means none is given, so the model must then define
		// 'size' for every method that has a 'buffer' attribute (see BufferUsageInterpreter.end).
		this(bufferOverflowModel, stringSizeModel, parameters, descriptor, -1);
	}

	public NewBufferOverflowRuleEnforcer( InputStream bufferOverflowModel, InputStream stringSizeModel, ParameterizableMap parameters, IRuleDescriptor descriptor, int constantNumberOfElements ) {
		super(stringSizeModel, parameters, descriptor, false);

		// Only the buffer-usage stream is parsed here; the string-size stream goes to the
		// superclass constructor.
		IModelersBuilder<BufferUsageDescriptor> modelersBuilder = UModels.buildModel(
				new InputStream[]{ bufferOverflowModel },
				new BufferUsageInterpreter(constantNumberOfElements)
		);
		_bufferUsageMethodsModeler = new MethodCallMatcher<>( modelersBuilder.getModeler( ModelAspectId.BUFFER_USAGE ) );
	}

	/**
	 * Returning true selects the third error message pattern in constructMessage; this class
	 * always returns false, so subclasses must override it to use that pattern.
	 */
	protected boolean shouldSetMessageForStringLiteral( BufferPathValueDumper pathDumper ) {
		return false;
	}
	
	@Override
	protected ViolationDetector createViolationDetector( RuleState state ) {
		return new NewBufferOverflowViolationDetector(state);
	}

	@Override
	public IPresentationProvider getPresentationProvider( IViolation violation ) {
		// The violation is shown at the path element of its highest important point;
		// Collections.max throws NoSuchElementException if the violation has no important points.
		int lastImportantPoint = Collections.max( violation.getImportantPoints() );
		return new PredefinedPresentationProvider( violation, null, violation.getPath().getFlowPath().getElementPointer( lastImportantPoint ).getPathElement() );
	}

	/**
	 * Runs once per simulated path, sees every path element through checkForViolationsImpl, and
	 * shares the rule state and _trackedVariables with the array-overflow detector it extends.
	 */
	protected class NewBufferOverflowViolationDetector extends ArrayOverflowRuleEnforcer.ArrayOverflowViolationDetector {
		
		/**
		 * Accepts std::vector with an optional versioned inline namespace such as std::__1:: and
		 * an optional __cxx11:: part, e.g. "std::__1::vector" or "std::__cxx11::vector"; matches()
		 * requires the whole name to fit.
		 */
		private final Pattern _VECTOR_TYPE_PATTERN = Pattern.compile( "std::(__[0-9]*::)?(__cxx11::)?vector" ); //$NON-NLS-1$

		protected NewBufferOverflowViolationDetector( RuleState ruleState ) {
			super( ruleState );
		}
		
		@Override
		public void handleVectors( MethodExit methodExit, ILValue definedVariable ) {
			// Only calls made on an object are considered; free function calls have no target
			// object and are skipped.
			ITyped targetObject = methodExit.getMethodCall().getTargetObject();
			if( targetObject != null ) {
				IModelGeneralType targetObjectType = targetObject.getType();
				IModelGeneralType elementType = targetObjectType.getElementType();
				
				// For a container the element type is tested, otherwise the target's own type,
				// after typedefs, volatile, const and atomic are stripped, so a typedef of a
				// vector still matches.
				String sTargetTypeName = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( elementType != null ? elementType : targetObjectType ).getName();
				if( _VECTOR_TYPE_PATTERN.matcher( sTargetTypeName ).matches() ) {
					Region definedVariableRegion = USimulationStateReading.getRegion( getState().getSimulationState(), definedVariable );
					if( definedVariableRegion != null ) {
						// The defined variable's region is added to the rule state, and the
						// returned index together with its current value forms the key under which
						// it is tracked.
						int index = ((ArrayOverflowRuleState)getState()).addRegion( definedVariableRegion );
						Value definedVariableValue = USimulationStateReading.getValue( getState().getSimulationState(), definedVariable );
						// The tracked entry starts with an unknown interval, so the array-overflow
						// checks have no bounds for this vector until other code updates the
						// entry.
						_trackedVariables.put( new Pair<Integer, Value>(index, definedVariableValue), new Triple( 1L, Interval.UNKNOWN, false) );
					}
				}
			}
		}
		
		/**
		 * Chooses one of three error patterns and fills it with the buffer expression, element
		 * type name, length, index description, byte size, index expression and method name, in
		 * that order.
		 */
		protected String constructMessage( ITyped array, ISimpleExpression index, long elementSize, Interval arrayInterval, Interval indexInterval, boolean bNonArray, IModelGeneralType bufferElementType, String sMethodName ) {
			int iMsgIndex = 0;
			// A buffer element wider than one unit switches to the second pattern.
			if( BigInteger.valueOf( UModelGeneralType.getArrayComponentSize( bufferElementType ) ).compareTo( BigInteger.ONE ) > 0 ) { // multibyte buffer elements
				iMsgIndex = 1;
			}
			// The dumper has to be passed to the presentation call so that it can record whether a
			// string constant was printed before shouldSetMessageForStringLiteral checks it.
			BufferPathValueDumper pathDumper = new BufferPathValueDumper();
			String sExpression = _expressionDumper.getPresentationForExpression( getPath(), array, pathDumper );
			if( shouldSetMessageForStringLiteral( pathDumper ) ) {
				iMsgIndex = 2;
			}
			String sIndexExpression = _expressionDumper.getPresentationForExpression( getPath(), index );
			String sIndexInterval = getStringIndexInterval( arrayInterval, indexInterval, index );
			// Both array bounds must be IntegerConstant here, otherwise the cast throws
			// ClassCastException.
			int arrayLow = getInt( (IntegerConstant)arrayInterval._lowIndex);
			int arrayHigh = getInt( (IntegerConstant)arrayInterval._highIndex );
			String sArrayLength;
			String sArraySize;
			// An empty interval, e.g. 0...-1, is reported with length and size "0".
			if( arrayHigh < arrayLow ) {
				sArrayLength = "0"; //$NON-NLS-1$
				sArraySize = "0"; //$NON-NLS-1$
			} else if( (arrayLow < 0 && arrayHigh < 0) || (arrayLow > 0 && arrayHigh > 0) ) {
				sArrayLength = String.valueOf( arrayLow ) + "..." + String.valueOf( arrayHigh ); //$NON-NLS-1$
				sArraySize = String.valueOf( (arrayHigh - arrayLow +1) * elementSize );
			} else {
				// Otherwise the count from index 0 is used: bounds 0 and 9 with element size 4
				// give length "10" and size "40".
				sArrayLength = String.valueOf( arrayHigh +1 );
				sArraySize = String.valueOf( (arrayHigh + 1)  * elementSize);
			}
			return UFormat.format( getDescriptor().getErrorMessagePatterns()[iMsgIndex],
					sExpression,
					UModelGeneralType.getArrayElementType( array.getType() ).getName(),
					sArrayLength, sIndexInterval, sArraySize, sIndexExpression, sMethodName );
		}
		
		/**
		 * Builds the index part of the message; an empty string is returned when neither index
		 * bound is an IntegerConstant.
		 */
		protected String getStringIndexInterval( Interval arrayInterval, Interval indexInterval, ISimpleExpression index ) {
			String sIndexInterval = "";
			// A single index that is a constant prints as "= 5"; a symbolic single index is
			// described relative to the array's upper bound first, then its lower bound if that
			// gives null.
			if( indexInterval._lowIndex.equals( indexInterval._highIndex ) ) { // single index
				if( indexInterval._lowIndex instanceof IntegerConstant ) {
					sIndexInterval = "= " + _expressionDumper.getStringRepresentation( indexInterval._lowIndex);  //$NON-NLS-1$
				} else {
					sIndexInterval = getAdditionalData( arrayInterval._highIndex, indexInterval._lowIndex, true /*is it an index*/, null );
					if( sIndexInterval == null ) {
						sIndexInterval = getAdditionalData( arrayInterval._lowIndex, indexInterval._lowIndex, false, null );
					}
				}
			} else if( indexInterval._lowIndex instanceof IntegerConstant && indexInterval._highIndex instanceof IntegerConstant ) { // constants
				// With two constant bounds the index expression is placed between them, e.g. "0 <=
				// n <= 9".
				sIndexInterval = _expressionDumper.getStringRepresentation( indexInterval._lowIndex) + " <= " + _expressionDumper.getPresentationForExpression( getPath(), index ) + " <= " + _expressionDumper.getStringRepresentation( indexInterval._highIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$
			} else if( indexInterval._lowIndex instanceof IntegerConstant) {
				// With only one constant bound a one-sided form is printed, ">= 0" here or "<= 9"
				// below.
				sIndexInterval = ">= " + _expressionDumper.getStringRepresentation( indexInterval._lowIndex);  //$NON-NLS-1$
			} else if( indexInterval._highIndex instanceof IntegerConstant) {
				sIndexInterval = "<= " + _expressionDumper.getStringRepresentation( indexInterval._highIndex);  //$NON-NLS-1$
			}
			return sIndexInterval;
		}
		
		/**
		 * Turns a size argument modelled as 'strlen' into candidate index intervals from the
		 * string its argument refers to; an empty set means no bound could be derived and the
		 * caller then skips the check.
		 */
		protected Set<Interval> getPossibleIntervalsBasedOnDescriptorSizeStrlen( BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor, IMethodCall methodCall, ILValue numberOfElements ) {
			Set<Interval> result = new LinkedHashSet<>();
			PathSimulationState simulationState = getState().getSimulationState();
			// r is the region of the size argument, rr the region it refers to, and stringValue
			// the value held directly in r.
			Region r = USimulationStateReading.getRegion( simulationState, numberOfElements ); 
			Region rr = USimulationStateReading.getReferenceTarget( simulationState, r );
			Value stringValue = USimulationStateReading.getRegionValue( simulationState, r );
			// The first element of the referenced array whose value is zero gives the terminator
			// index; which one comes first depends on the order of the array's sub-region entries.
			Interval zeroTerminatedInterval = rr instanceof ArrayRegion ? getIndexOfZeroTerminatedString( (ArrayRegion)rr ) : null;
			ILanguageDialect langDialect = getSimulationContext().getLanguageDialect();
			
			// If the referenced array is already zero-terminated, the terminator index is the only interval
			if( zeroTerminatedInterval != null ) {
				result.add( zeroTerminatedInterval );
				return result;
			}
			
			// If the usage descriptor size argument is 'strlen', we try to get size of the string it points to
			if( !(stringValue instanceof StringConstant) ) {
				// When the size argument does not itself hold a string constant, the value of the
				// referenced region is used instead.
				stringValue = USimulationStateReading.getRegionValue( simulationState, rr );
			}
			if( stringValue != null ) {
				Value stringLengthValue = UStringsSimulation.getStringLength( getSimulationContext(), stringValue );
				Value stringOffsetValue = null;
				Value indexValue = null;
				
				// if size is strlen and offset is strlen also
				ISimpleExpression offsetExpression = singleDescriptor.getOffset( methodCall );
				// An offset adds to the index only if it is an lvalue with a scalar region and the
				// model marks the offset as 'strlen'; otherwise stringOffsetValue stays null.
				if( offsetExpression instanceof ILValue ) {
					Region offsetRegion = USimulationState.getRegion( getSimulationContext(), (ILValue)offsetExpression );
					if( singleDescriptor.isOffsetStrlen() && offsetRegion instanceof ScalarRegion ) {
						stringOffsetValue = UStringsSimulation.getStringLength( getSimulationContext(), (ScalarRegion)offsetRegion );
					}
				}
				
				if( stringLengthValue instanceof IntegerConstant ) {
					IntegerConstant stringLength = (IntegerConstant)stringLengthValue;
					if( stringOffsetValue instanceof IntegerConstant ) {
						IntegerConstant stringOffset = (IntegerConstant)stringOffsetValue; 
						// Constant length and constant offset: length 5 and offset 3 give index 5
						// + 3 + 1 = 9, the extra one covering the terminating zero.
						indexValue = IntegerConstant.get( stringLength.getType(), stringLength.getValue().add( stringOffset.getValue() ).add( BigInteger.ONE ) );
					} else if( stringOffsetValue instanceof UnknownValue ) {
						// A symbolic offset yields a fresh unknown value with the fact index =
						// offset + (length + 1).
						indexValue = simulationState.createUnknownValue();
						simulationState.createBinaryExpressionFact( (UnknownValue)indexValue, new BinaryExpression( BinaryOperator.PLUS,
								(UnknownValue)stringOffsetValue, IntegerConstant.get( stringLength.getType(), stringLength.getValue().add( BigInteger.ONE ) ) ) );
					} else {
						// With no usable offset the index is length + 1, e.g. length 5 gives index
						// 6.
						indexValue = IntegerConstant.get( stringLength.getType(), stringLength.getValue().add( BigInteger.ONE ) );
					}
				} else if( stringLengthValue instanceof UnknownValue ) {
					// Collect further intervals from the inequality graph
					getIntervalsFromInequalityGraph( (UnknownValue)stringLengthValue, result );
					// With a symbolic length the index is a fresh unknown value tied by facts to
					// (length + offset) + 1, using a temporary unknown for the inner sum, or to
					// length + 1 without an offset.
					if( stringOffsetValue != null ) {
						UnknownValue tempValue = simulationState.createUnknownValue();
						indexValue = simulationState.createUnknownValue();
						simulationState.createBinaryExpressionFact( tempValue, new BinaryExpression( BinaryOperator.PLUS,
								(UnknownValue)stringLengthValue, stringOffsetValue ) );
						simulationState.createBinaryExpressionFact( (UnknownValue)indexValue, new BinaryExpression( BinaryOperator.PLUS,
							tempValue, UConstant.get( BigInteger.ONE, langDialect ) ) );
					} else {
						indexValue = simulationState.createUnknownValue();
						simulationState.createBinaryExpressionFact( (UnknownValue)indexValue, new BinaryExpression( BinaryOperator.PLUS,
								(UnknownValue)stringLengthValue, UConstant.get( BigInteger.ONE, langDialect ) ) );
					}
				}
				
				// indexValue stays null when the length is neither an IntegerConstant nor an
				// UnknownValue, and then only the inequality-graph intervals, if any, are
				// returned.
				if( indexValue != null ) {
					result.add( getIndexInterval( indexValue ) );
				}
			}
			return result;
		}

		/**
		 * Adds one index interval for each unknown value reached by an outgoing edge from the
		 * length's vertex in the inequalities DAG; non-unknown targets and a length without a
		 * vertex add nothing.
		 */
		private void getIntervalsFromInequalityGraph( UnknownValue stringLengthValue, Set<Interval> result ) {
			Vertex<InequalitiesGraphVertexValue> vertex = getState().getSimulationState().getInequalitiesGraph().getDag().getVertex( new UnknownValueVertexValue( stringLengthValue ) );
			if( vertex != null ) {
				for( IEdge<InequalitiesGraphVertexValue> edge : vertex.outgoing() ) {
					if( edge.target().value().getValue() instanceof UnknownValue) {
						result.add( getIndexInterval( edge.target().value().getValue() ) );
					}
				}
			}
		}
		
		/**
		 * Returns the index interval of the first sub-region whose simulated value is zero, or
		 * null when none is known to be zero.
		 */
		private Interval getIndexOfZeroTerminatedString( ArrayRegion arrayRegion ) {
			for( Map.Entry<Value, Region> entry : arrayRegion.getSubRegionsEntrySet() ) {
				Value index = entry.getKey();
				Value regionValue = USimulationStateReading.getRegionValue( getPath().getSimulationState(), entry.getValue() );
				if( UConstant.isZero( regionValue ) ) {
					return getIndexInterval( index );
				}
			}
			return null;
		}

		/**
		 * Derives index intervals from the descriptor's size argument and, when the buffer
		 * argument is an lvalue, hands them to violateIfNeeded.
		 */
		protected void handleDescriptor( BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor, MethodEntering methodEntering ) {
			IMethodCall methodCall = methodEntering.getMethodCall();
			ISimpleExpression numberOfElements = singleDescriptor.getNumberOfElements( methodCall );
			ISimpleExpression bufferExpression = singleDescriptor.getBuffer( methodCall );
			Set<Interval> indexIntervals = new LinkedHashSet<>();
			
			// A special handling when descriptor size argument is 'strlen'
			if( singleDescriptor.isSizeStrlen() && (numberOfElements instanceof ILValue) ) {
				// A 'strlen' size may give several intervals; any other typed size gives exactly
				// one interval taken from its own value.
				indexIntervals = getPossibleIntervalsBasedOnDescriptorSizeStrlen( singleDescriptor, methodCall, (ILValue)numberOfElements );
			} else if( numberOfElements instanceof ITyped ) {
				// Interval generation based on descriptor size argument (index)
				indexIntervals.add( getIndexInterval( (ITyped)numberOfElements ) );
			}
			
			// Without an interval or with a non-lvalue buffer no check is made.
			if( indexIntervals.size() > 0 && (bufferExpression instanceof ILValue) ) {
				violateIfNeeded( singleDescriptor, methodEntering, (ILValue)bufferExpression, indexIntervals, numberOfElements, methodCall );
			}
		}
		
		/**
		 * Wraps a single interval in a set so both entry points share the same check.
		 */
		protected void violateIfNeeded( BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor, MethodEntering methodEntering, ILValue bufferExpression, Interval indexInterval, ISimpleExpression numberOfElements, IMethodCall methodCall ) {
			Set<Interval> indexIntervals = new LinkedHashSet<>();
			indexIntervals.add( indexInterval);
			violateIfNeeded(singleDescriptor, methodEntering, bufferExpression, indexIntervals, numberOfElements, methodCall );
		}
		
		/**
		 * Reports a violation only when every interval passes the checks; the first failing
		 * interval ends the method without a report.
		 */
		protected void violateIfNeeded( BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor, MethodEntering methodEntering, ILValue bufferExpression, Set<Interval> indexIntervals, ISimpleExpression numberOfElements, IMethodCall methodCall ) {
			for( Interval indexInterval : indexIntervals ) {
				// Any interval equal to ZERO_ZERO suppresses the report for the whole call.
				if( indexInterval.equals( Interval.ZERO_ZERO ) ) {
					return;
				}
				// elementSize comes from the buffer expression's pointer type, while the
				// descriptor's element type gives the size the called method works in;
				// getUpdatedArrayInterval converts between the two.
				long elementSize = getPointerSizeShallowForMultidimensionalArray(bufferExpression);
				Interval arrayInterval = getArrayInterval( bufferExpression, true ).getFirst();
	
				Interval updatedArrayInterval = getUpdatedArrayInterval( arrayInterval, UModelGeneralType.getArrayComponentSize( singleDescriptor.getBufferElementType( methodCall ) ), elementSize );
	
				// The array interval must be fully determined, shouldViolate must hold for the
				// rescaled interval, and the subclass hook must agree, for each interval.
				if( !arrayInterval.isFullyDetermined() || !shouldViolate( updatedArrayInterval, indexInterval, false, false ) || !areAdditionalViolationRequirementsMet( methodCall, singleDescriptor, indexInterval, bufferExpression ) ) {
					return;
				}
			}
			// The values are computed again here because the lambda below needs effectively final
			// locals for each interval.
			for( Interval indexInterval : indexIntervals ) {
				long elementSize = getPointerSizeShallowForMultidimensionalArray(bufferExpression);
				Interval arrayInterval = getArrayInterval( bufferExpression, true ).getFirst();
				Interval updatedArrayInterval = getUpdatedArrayInterval( arrayInterval, UModelGeneralType.getArrayComponentSize( singleDescriptor.getBufferElementType( methodCall ) ), elementSize );
				// The message and the violation object are built inside a callback given to
				// addViolationIfNeeded, using the unscaled array interval for the message text.
				addViolationIfNeeded( methodEntering, updatedArrayInterval, indexInterval, -1, () -> {
						String sMessage = constructMessage( bufferExpression, numberOfElements, elementSize, arrayInterval, indexInterval, false, singleDescriptor.getBufferElementType( methodCall ), methodEntering.getTargetMethod().getName() );
						return createViolation( sMessage, numberOfElements, null, getPath( getNoOfViolationsPathOmittedElements() ), null );
				});
				// Only the first interval in iteration order is reported, so a call gives at most
				// one violation per buffer descriptor.
				break;
			}
		}

		/**
		 * Subclasses can override this count, which is passed to getPath when the violation is
		 * created.
		 */
		protected int getNoOfViolationsPathOmittedElements() {
			return 1;
		}

		/**
		 * Allows clients to add more descriptor conditions for violation.
		 */
		protected boolean areAdditionalViolationRequirementsMet( IMethodCall methodCall, BufferUsageDescriptor.SingleBufferDescriptor descriptor, Interval indexInterval, ILValue bufferExpression ) {
			return true;
		}

		@Override
		protected void checkForViolationsImpl( IPathElement element ) {
			// Buffer usage is checked at method entry only, before the callee's body is simulated.
			if( !(element instanceof MethodEntering) ) {
				return;
			}
			MethodEntering methodEntering = (MethodEntering)element;
			IMethodCall methodCall = methodEntering.getMethodCall();
			// The lookup uses the call, the target method and the current simulation state;
			// unmodelled methods give null.
			BufferUsageDescriptor descriptor = _bufferUsageMethodsModeler.getAssociatedObject( methodCall, methodEntering.getTargetMethod(), getState().getSimulationState() );
			if( descriptor == null ) {
				return;
			}
			
			// A method may describe several buffers, and each is checked on its own.
			for( BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor : descriptor.getSingleBufferDescriptors( methodCall ) ) {
				handleDescriptor( singleDescriptor, methodEntering );
			}
		}

		/**
		 * Rescales a constant array interval from the buffer's element size to the size the called
		 * method works in; an interval that is not constant, or a size that is not positive, gives
		 * Interval.UNKNOWN.
		 */
		protected Interval getUpdatedArrayInterval( Interval interval, long pointerSize, long rightPointerSize ) {
			if( pointerSize > 0 && rightPointerSize > 0 && interval._lowIndex instanceof IntegerConstant && interval._highIndex instanceof IntegerConstant ) {
				int left = getInt( (IntegerConstant)interval._lowIndex );
				int right = getInt( (IntegerConstant)interval._highIndex );
				// The empty interval 0..-1 is returned unchanged.
				if( left == 0 && right == -1 ) {
					return interval;
				}
				// Example: bounds 0 and 9 with rightPointerSize 4 and pointerSize 1 give left
				// 0*4/1 = 0 and right (9+1)*4/1 = 40; the int division rounds toward zero.
				left = left*(int)rightPointerSize / (int)pointerSize;
				right = (right+1)*(int)rightPointerSize / (int)pointerSize;
				return new Interval( left, right );
			}
			return Interval.UNKNOWN;
		}
	}

	/**
	 * Collects the model attributes of one method and, at end(), turns them into a
	 * BufferUsageDescriptor; the fields hold that method's settings until clearState resets them.
	 */
	public static final class BufferUsageInterpreter extends ModelAspectInterpreter {

		private static final String _STRLEN = "strlen"; //$NON-NLS-1$
		/**
		 * Marks the size and offset parameter indexes as not yet set; getIndex relies on it to
		 * detect a second definition.
		 */
		private static final int _UNINITIALIZED = -1;

		private int _size = _UNINITIALIZED;
		private boolean _isSizeStrlen = false;
		private int _offset = _UNINITIALIZED;
		private boolean _isOffsetStrlen = false;
		/**
		 * Maps each buffer parameter index to the element type given in its 'elementType'
		 * property, which may be null.
		 */
		private Map<Integer, String> _sBufferElementType = new HashMap<>();
		private boolean _zeroNotPossible = false;
		private boolean _asteriskIgnoresData = false;
		/**
		 * Holds true for every parameter index marked 'canBeExcludedWhenZeroTerminated'; indexes
		 * that are not marked are absent.
		 */
		private Map<Integer, Boolean> _canBeExcludedWhenZeroTerminated = new HashMap<>();
		
		/**
		 * Passed to every descriptor; a non-negative value lets a method omit 'size'.
		 */
		private final int _constantNumberOfElements;

		BufferUsageInterpreter() {
			this(_UNINITIALIZED);
		}

		BufferUsageInterpreter(int constantNumberOfElements) {
			_constantNumberOfElements = constantNumberOfElements;
		}

		/**
		 * Resets every per-method field, with fresh maps, so no setting leaks into the next
		 * method's descriptor.
		 */
		@Override
		public void clearState() {
			super.clearState();
			_size = -1;
			_isSizeStrlen = false;
			_offset = -1;
			_isOffsetStrlen = false;
			_sBufferElementType = new HashMap<>();
			_zeroNotPossible = false;
			_asteriskIgnoresData = false;
			_canBeExcludedWhenZeroTerminated = new HashMap<>();
		}

		public boolean match( IMethodElement.Method methodElement, ModelAttribute attr ) {
			return true;
		}

		public boolean match( IMethodElement.Parameter paramElement, ModelAttribute attr ) {
			return true;
		}

		@Override
		public void interpret( IMethodElement.Parameter paramElement, ModelAttribute attr ) throws ModelException {
			String sAttributeName = attr.getAttributeName();
			// A parameter may be marked as 'buffer' only once, and a second mark throws a
			// redefinition exception after the superclass has already interpreted the attribute.
			if( "buffer".equals( sAttributeName ) ) { //$NON-NLS-1$
				super.interpret( paramElement, attr );
				int addressedParam = paramElement.getIndex();
				if( _sBufferElementType.containsKey(addressedParam) ) {
					throwRedefinitionException( paramElement, attr );
				}
				_sBufferElementType.put( addressedParam, attr.getProperty( "elementType" ) ); //$NON-NLS-1$
			} else if( "size".equals( sAttributeName ) ) { //$NON-NLS-1$
				// Only one parameter may be the size; the 'object' property must be 'strlen' or
				// absent, any other value throws IllegalArgumentException.
				_size = getIndex( paramElement, attr, _size );
				String arg = attr.getProperty( "object" ); //$NON-NLS-1$
				if( _STRLEN.equals( arg ) ) {
					_isSizeStrlen = true;
				} else if( arg != null ) {
					throw new IllegalArgumentException( "Improper value of 'object' attribute for method" + getMethod() + " : " + arg ); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				}
			} else if( "zeroNotPossible".equals( sAttributeName ) ) {
				// Recorded for the whole method whichever parameter carries it.
				_zeroNotPossible = true;
			} else if( "offset".equals( sAttributeName ) ) {
				_offset = getIndex( paramElement, attr, _offset );
				String arg = attr.getProperty( "object" ); //$NON-NLS-1$
				if( _STRLEN.equals( arg ) ) {
					_isOffsetStrlen = true;
				} else if( arg != null ) {
					throw new IllegalArgumentException( "Improper value of 'object' attribute for method" + getMethod() + " : " + arg ); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				}
			} else if( "canBeExcludedWhenZeroTerminated".equals( sAttributeName ) ) {
				// Marking the same parameter twice throws a redefinition exception.
				int addressedParam = paramElement.getIndex();
				if( _canBeExcludedWhenZeroTerminated.containsKey(addressedParam) ) {
					throwRedefinitionException( paramElement, attr );
				}
				_canBeExcludedWhenZeroTerminated.put( addressedParam, Boolean.valueOf( true ) );
			}
		}
		
		public void interpret( IMethodElement.Method method, ModelAttribute attr ) throws ModelException {
			// Only the asteriskIgnoresData property of a method-level attribute is read. An absent
			// property leaves the value of this method so far, false unless set.
			String asteriskIgnoresData = attr.getProperty( "asteriskIgnoresData" ); //$NON-NLS-1$
			if( asteriskIgnoresData != null ) {
				_asteriskIgnoresData = Boolean.parseBoolean( asteriskIgnoresData );
			}
		}

		@Override
		public IModelDescriptor[] end() throws ModelException {
			// A method without any 'buffer' attribute yields no descriptor and needs no 'size'.
			if( _sBufferElementType.isEmpty() ) {
				return IModelDescriptor.EMPTY;
			}
			// With no size parameter and no constant number of elements the model is incomplete.
			if( _size == _UNINITIALIZED && _constantNumberOfElements < 0 ) {
				throw new IncompleteModelException( "Property 'size' should be defined" ); //$NON-NLS-1$
			}
			return super.end();
		}

		/**
		 * Packs all collected settings into the descriptor that the matcher later returns for
		 * calls to this method.
		 */
		protected ModelMethodDescriptor createMethodDescriptor( ModelAspectId aspect, AffectedElementsCollector affectedElements ) throws ModelException {
			return new BufferUsageDescriptor( aspect, affectedElements.getParametersDescriptors(), _size, _isSizeStrlen, _offset, _isOffsetStrlen, _sBufferElementType, _zeroNotPossible, _canBeExcludedWhenZeroTerminated, _constantNumberOfElements, _asteriskIgnoresData );
		}

		/**
		 * Returns the parameter's index, throwing a redefinition exception when the slot already
		 * holds one.
		 */
		private int getIndex( IMethodElement.Parameter paramElement, ModelAttribute attr, int currentIndex ) throws ModelRedefinitionException {
			if( currentIndex != _UNINITIALIZED ) {
				throwRedefinitionException(paramElement, attr);
			}
			return paramElement.getIndex();
		}

		protected ModelAspectId getAspect( ModelAttribute attr ) {
			return ModelAspectId.BUFFER_USAGE;
		}
		
		protected String getAttributeName() {
			return "buffer"; //$NON-NLS-1$
		}

		@Override
		protected IMethodDescriptor.LValueDescriptor getLValueDescriptor( ModelAttribute attr ) {
			return super.getLValueDescriptor( attr );
		}

		/**
		 * Without an explicit lvalue setting the attribute marks the parameter as AFFECTED.
		 */
		protected IMethodDescriptor.LValueDescriptor getDefaultValueDescriptor() {
			return IMethodDescriptor.LValueDescriptor.AFFECTED;
		}
	}

	/**
	 * Path value dumper that tells whether a string constant was printed while an expression was
	 * presented.
	 */
	public static class BufferPathValueDumper extends PathValueDumper {
		private BufferTempVarDumper _tmpVarDumper;
		
		protected TempVarDumper createTempVarDumper( TempVarDefinitionsCollector tempVarDefinitionsCollector, boolean constantNameTempVarNumber ) {
			// The created dumper is kept so that isDumpedStringConstant can ask it later; a later
			// call replaces it.
			this._tmpVarDumper = new BufferTempVarDumper( tempVarDefinitionsCollector, this );
			return this._tmpVarDumper;
		}
		
		/**
		 * Gives false when no temp-var dumper has been created yet.
		 */
		public boolean isDumpedStringConstant() {
			return this._tmpVarDumper != null && this._tmpVarDumper.isDumpedStringConstant();
		}
	}

	/**
	 * Temp-var dumper whose flag, once set by printing a StringConstant, stays true for the
	 * dumper's lifetime.
	 */
	private static class BufferTempVarDumper extends TempVarDumper {
		private boolean _dumpedStringConstant = false;

		public BufferTempVarDumper( TempVarDefinitionsCollector tempVarDefinitionsCollector, LValueDumper lValueDumper ) {
			super( tempVarDefinitionsCollector, lValueDumper );
		}

		public boolean isDumpedStringConstant() {
			return this._dumpedStringConstant;
		}

		@Override
		protected String dumpValue( Value value ) {
			// The flag is set before delegating, so printing still goes through the superclass
			// unchanged.
			if( value instanceof StringConstant ) {
				this._dumpedStringConstant = true;
			}
			return super.dumpValue( value );
		}
	}
}
