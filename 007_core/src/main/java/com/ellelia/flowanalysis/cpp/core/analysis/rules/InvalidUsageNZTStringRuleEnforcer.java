/*
 * Reports arguments of modelled string-sensitive functions whose character data cannot be shown to
 * hold a zero terminator, checking each call as it is reached on a simulated path. The enforcer
 * builds a function matcher from its parameters and creates one detector per rule state. After
 * each path element is simulated, the detector routes definitions, method exits and method entries
 * to separate handlers. Definitions mark regions as possibly dangerous or as suspicious
 * default-initialised structures, or pass safety on from their sources. Exits from calls without
 * an analysed body mark touched regions safe, and call entries run a listener over each affected
 * argument. Tracked sets keyed by three string constants carry this state along the path, and fact
 * and value callbacks refine it.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.UValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.operator.StringOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.FormatStringParser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.SimulationModelFunction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.graph.UGraph;
import com.ellelia.flowanalysis.common.core.graph.UnknownValueVertexValue;
import com.ellelia.flowanalysis.common.core.graph.Vertex;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.ULanguage;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Error message pattern 0 is used when a reported array has element sub-regions, and for the
 * string-constant and integer checks. Pattern 1 is used for arrays without element sub-regions.
 */
public class InvalidUsageNZTStringRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	/**
	 * Passed with each call to UAffectedElement, which runs the listener on the call's affected
	 * elements.
	 */
	private final AbstractMethodMatcher<ModelMethodDescriptor> _ztsFunctionMatcher;

	/**
	 * Key of the tracked set of regions treated as safe: results and touched regions of calls
	 * without an analysed body, plus regions defined from them. performAction accepts a safe
	 * region unless the replacement check before it has already reported it.
	 */
	private final static String _SAFE_VARIABLES = "safeVars";
	/**
	 * Key marking each default-defined local structure. Every such structure gets its own tracked
	 * set, so passing one structure to an unanalysed call clears only its own set.
	 */
	private final static String _SUSPICIOUS_LOCAL_STRUCT = "suspiciousLocalsStruct";
	/**
	 * Key of the tracked set of regions defined by a unary operator expression or an array-typed
	 * expression. For a pointer in this set, getSuspiciousRegion checks the pointer's target
	 * instead of the pointer.
	 */
	private final static String _POSSIBLY_DANGEROUS = "possiblyDangerous";

	/**
	 * Reads the model list from the 'stringSensitiveFunctions' parameter and registers it in a
	 * builder with no interpreters. It then keeps only the modeler for the
	 * not-zero-terminated-string aspect.
	 */
	public InvalidUsageNZTStringRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);

		List<IElementInfo> nullNotAcceptors = parameters.getListValue("stringSensitiveFunctions"); //$NON-NLS-1$
		IModelersBuilder<ModelMethodDescriptor> modelersBuilder = (IModelersBuilder) new ModelersBuilder(new IModelInterpreter[0]);
		UElementInfo.addModelsFromPreferenceStore(nullNotAcceptors, modelersBuilder, ModelAspectId.NOT_ZERO_TERMINATED_STRING,
				FAExtensions.getXmlModelElementFactory());
		_ztsFunctionMatcher = modelersBuilder.getModeler(ModelAspectId.NOT_ZERO_TERMINATED_STRING);
	}

	/**
	 * Presents the violation from the beginning element's path element, with its important points
	 * and the path comments added in handleMethodEntering.
	 */
	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation)
	{
		return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), violation.getBeginning().getPathElement(),
				null, violation.getComments());
	}

	/**
	 * Each call creates a fresh detector, so the maps held by a detector are never shared between
	 * rule states.
	 */
	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new InvalidUsageNZTStringVD(state);
	}

	/**
	 * Tracks along each path which regions were reported at which call and which were filled by
	 * non-terminating calls. postSimulation is the entry point that routes simulated elements to
	 * the handlers.
	 */
	private class InvalidUsageNZTStringVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		/**
		 * Regions reported at a method-entering element, keyed by that element.
		 * handleSafeVariables looks them up with the exit's element, so a reported region is not
		 * marked safe when both elements are the same. Entries are overwritten and never removed.
		 */
		private Map<IControlFlowElement, Set<Region>> _reportedRegionsOnCfe = new HashMap<>();
		/**
		 * Left-hand regions of SET facts from simulation models that add no trailing null. Such
		 * regions are never promoted to safe at an unanalysed call's exit. The set is emptied in
		 * preInitialization.
		 */
		private Set<Region> _notSafeRegionsFromCalls = new HashSet<>();

		protected InvalidUsageNZTStringVD(RuleState ruleState) {
			super(ruleState);
		}

		/**
		 * After the default handling, records the target region when the formula is an n-ary fact
		 * from a simulation model with operator SET whose descriptor does not add a trailing null,
		 * meaning content was written without a terminator.
		 */
		@Override
		public void formulaFactFound(Region lhsRegion, Formula formula) {
			super.formulaFactFound(lhsRegion, formula);
			if((Object) formula instanceof NAryExpressionFact) {
				NAryExpressionFact fact = (NAryExpressionFact) (Object) formula;
				if((Object) fact.getExpression().getFunction() instanceof SimulationModelFunction) {
					SimulationModelFunction function = (SimulationModelFunction) (Object) fact.getExpression().getFunction();
					if (!function.getDescriptor().shouldAddTrailingNullToResult()
							&& function.getOperator() == StringOperator.SET) {
						_notSafeRegionsFromCalls.add(lhsRegion);
					}
				}
			}
		}

		/**
		 * Decides whether an array can be treated as zero-terminated. It is true when the length
		 * is unknown, when some in-range element lacks its own sub-region and the initialiser
		 * supplies a zero, or when any element sub-region currently holds integer 0. Example: char
		 * b[4] = {'a','b'} with only b[0] written sets 2 of 4 values, so a zero default for the
		 * element type makes it pass.
		 */
		private boolean isArrayNullTerminated(ArrayRegion arrayRegion) {
			if(arrayRegion.getLength() instanceof UnknownValue) {
				// Cannot check if array is null-terminated, so we assume it is not dangerous
				// to do this.
				return true;
			}

			// Initialiser values count only while some element in range is still not overwritten.
			// Once every element has its own sub-region, only current element values decide.
			if(!allArrayElementsAreOverride(arrayRegion) && isArrayRegionInitByZero(arrayRegion)) {
				return true;
			}
			Collection<Region> arrayRegions = arrayRegion.getSubRegions();
			// A zero in any element sub-region counts, whatever its index.
			for(Region region : arrayRegions) {
				Value value = USimulationStateReading.getRegionValue(getPath().getSimulationState(), region);
				if (value instanceof IntegerConstant && ((IntegerConstant)value).getValue().intValue() == 0) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Empties the non-terminating-call regions before the base initialisation, so they do not
		 * carry over from earlier simulation.
		 */
		@Override
		public void preInitialization(IPathElement element) {
			_notSafeRegionsFromCalls.clear();
			super.preInitialization(element);
		}

		/**
		 * When an array receives a known string constant exactly as long as the array, regions
		 * whose reference target is that array lose their safe status. Later checks then see the
		 * known constant instead of skipping the region.
		 */
		@Override
		public void regionValueKnown(Region region, Value value) {
			super.regionValueKnown(region, value);

			TrackedSet safeVariablesTrackedSet = getState().getFirstTrackedSetContainedKeyValue(_SAFE_VARIABLES);
			// Only handleSafeVariables creates the safe set, so before the first unanalysed call
			// exit there is nothing to revoke.
			if (safeVariablesTrackedSet == null) {
				return;
			}
			if (region instanceof ArrayRegion && (Object) value instanceof StringConstant
					&& isAllArrayElementKnown((ArrayRegion) region, (StringConstant) (Object) value)) {
				// Iterates over a copy because entries are removed from the tracked set inside the
				// loop.
				for (Region safeRegion : new HashSet<>(safeVariablesTrackedSet.getContainer())) {
					Region refRegion = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(),
							safeRegion);
					// Compares targets, not the safe regions themselves, because pointers to the
					// array are what the safe set holds.
					if (refRegion != null && refRegion.equals(region)) {
						safeVariablesTrackedSet.remove(safeRegion);
					}
				}
			}

		}

		/**
		 * True only when the length is an integer constant equal to the constant's length.
		 * Example: length 6 with a 6-character constant gives true; an unknown length gives false.
		 */
		private boolean isAllArrayElementKnown(ArrayRegion arrayRegion, StringConstant stringConstant) {
			Value length = arrayRegion.getLength();
			if (!(length instanceof IntegerConstant)) {
				return false;
			}
			return ((IntegerConstant) length).getValue().intValue() == stringConstant.getLength();
		}

		/**
		 * Counts integer-constant sub-region keys below the length and compares the count with the
		 * length. Example: length 4 with keys 0,1,2,3 gives true, while keys 0,1,5 give a count of
		 * 2 and false. A non-constant length becomes -1, which no count can equal.
		 */
		private boolean allArrayElementsAreOverride(ArrayRegion arrayRegion) {
			int arrayLengthInt = getArrayLength(arrayRegion);
			List<IntegerConstant> overridedElements = (List) arrayRegion.getSubRegionKeys().stream()
					.filter(IntegerConstant.class::isInstance)
					.map(IntegerConstant.class::cast)
					.filter(key -> key.getValue().intValue() < arrayLengthInt)
					.collect(Collectors.toList());
			return overridedElements.size() == arrayLengthInt;
		}

		/**
		 * Reports whether the array's initialiser supplies a zero. Providers other than
		 * ArrayInitValueProvider give false.
		 */
		private boolean isArrayRegionInitByZero(ArrayRegion arrayRegion) {
			IValueProvider provider = arrayRegion.getValueProvider();
			if (!((Object) provider instanceof ArrayInitValueProvider)) {
				return false;
			}
			ArrayInitValueProvider arrProvider = (ArrayInitValueProvider) (Object) provider;
			Map<Integer, ISimpleExpression> setValuesMap = arrProvider.getSetValues();
			int arrayLengthInt = getArrayLength(arrayRegion);
			// Unset elements take the default value of the element type with typedefs and
			// qualifiers removed, so the answer is whether that default is zero. With a -1 length
			// this branch is never taken.
			if (setValuesMap.size() < arrayLengthInt) { // check default value for array element type
				IModelGeneralType elementType = arrayRegion.getGeneralType().getBaseIModelGeneralType();
				ISimpleExpression defaultExpression = DefaultValueProvider.INSTANCE
						.getValue(UModelGeneralType.stripTypedefsVolatileConstAndAtomic(elementType));
				return UConstant.isZero(defaultExpression);
			}
			// When every element is set explicitly, any explicit zero is enough.
			for (ISimpleExpression expr : setValuesMap.values()) {
				if (UConstant.isZero(expr)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns -1 when the length is not an integer constant, so callers compare against it
		 * without a separate type check.
		 */
		private int getArrayLength(ArrayRegion arrayRegion) {
			Value arrayLength = arrayRegion.getLength();
			if (!(arrayLength instanceof IntegerConstant)) {
				return -1;
			}
			return ((IntegerConstant) arrayLength).getValue().intValue();
		}

		/**
		 * Passes safety on through assignment. If any simple value of the defining expression maps
		 * to a region in the safe set, the defined region is added too; for example, q = p with p
		 * safe makes q safe. Nothing happens while no safe set exists.
		 */
		private void addIfDefinedWithSafeValue(Region regionToAdd, IExpression definingExpression) {
			for (ISimpleExpression expression : definingExpression.getValues()) {
				Region expressionRegion = USimulationStateReading.getRegion(getState().getSimulationState(), expression);
				// The safe set is fetched on each iteration, and a null result skips that value.
				TrackedSet safeVariablesTrackedSet = getState().getFirstTrackedSetContainedKeyValue(_SAFE_VARIABLES);
				if (safeVariablesTrackedSet != null && safeVariablesTrackedSet.contains(expressionRegion)) {
					safeVariablesTrackedSet.add(regionToAdd);
				}
			}
		}

		/**
		 * Entry point for the pointer-relation closure. Only unknown values have relations, so
		 * constants and other values give an empty set.
		 */
		private Set<Value> getPrevAndNextPointerValues(Value pointerValue) {
			Set<Value> result = new HashSet<>();
			if (!(pointerValue instanceof UnknownValue)) {
				return result;
			}
			result.addAll(getPrevAndNextPointerValues((UnknownValue) pointerValue, new HashSet<>()));
			return result;
		}

		/**
		 * Collects, depth first, every unknown value reachable through inequality-graph neighbours
		 * and plus/minus facts. The shared visited set stops the recursion on cycles, and a value
		 * already seen contributes nothing. Example: when facts q = p + 1 and r = q + 1 are
		 * available, starting at p reaches q and then r.
		 */
		private Set<UnknownValue> getPrevAndNextPointerValues(UnknownValue pointerValue, Set<Value> visitedValues) {
			if (!visitedValues.add(pointerValue)) {
				return Collections.emptySet();
			}
			Set<UnknownValue> nextPointers = getPointers(pointerValue, new PointerValueCollector(pointerValue));
			// Loops over a copy because the recursive results are added into nextPointers.
			for (UnknownValue nextPointerValue : new HashSet<>(nextPointers)) {
				nextPointers.addAll(getPrevAndNextPointerValues(nextPointerValue, visitedValues));
			}
			return nextPointers;
		}

		/**
		 * Feeds every binary-expression fact about the value to the collector, which already holds
		 * the value's inequality-graph neighbours, and returns the collector's set.
		 */
		private Set<UnknownValue> getPointers(UnknownValue pointerValue, PointerValueCollector pointerValueCollector) {
			PathSimulationState simulationState = getState().getSimulationState();
			Collection<IFact> facts = simulationState.getFacts(pointerValue);
			facts.stream()
					.filter(fact -> (Object) fact instanceof BinaryExpressionFact)
					.map(fact -> (BinaryExpressionFact) (Object) fact)
					.forEach(pointerValueCollector);
			return pointerValueCollector.getPointers();
		}

		/**
		 * True when the value points at an array that isArrayNullTerminated accepts, or at a
		 * region whose own value equals integer 0.
		 */
		private boolean isRefTargetValueIsEqualZeroTerminatedString(Value value) {
			PathSimulationState simulationState = getState().getSimulationState();
			Region referenceTargetRegion = simulationState.getReferenceTarget(value);
			if (referenceTargetRegion instanceof ArrayRegion
					&& isArrayNullTerminated((ArrayRegion) referenceTargetRegion)) {
				return true;
			}
			Value referenceTargetValue = referenceTargetRegion != null
					? USimulationStateReading.getRegionValue(simulationState, referenceTargetRegion)
					: null;
			return UValue.isEqualToIntegerConstantValue(referenceTargetValue, 0);
		}
		
		/**
		 * Checks every pointer value related to the current one by arithmetic or ordering. A
		 * pointer moved into or before a terminated buffer therefore still counts as terminated.
		 */
		private boolean isMovedPointersContainsZeroTerminatedString(Value currPointerValue) {
			Set<Value> pointerValues = getPrevAndNextPointerValues(currPointerValue);
			for (Value value : pointerValues) {
				if (isRefTargetValueIsEqualZeroTerminatedString(value)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Handles a single definition after simulation; a definition whose variable has no region
		 * is ignored.
		 */
		private void handleDefinition(ISingleDefinition singleDefinition) {
			IExpression definingExpression = singleDefinition.getDefiningExpression();
			Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), singleDefinition.getDefinedVariable());
			if (region != null) {
				// Regions defined from a unary operator expression or an array-typed expression
				// become possibly dangerous, so getSuspiciousRegion later looks through them.
				if (definingExpression instanceof UnaryOperatorExpression) {
					TrackedSet ts = getState().getOrCreateTrackedSetContainedKeyValue(_POSSIBLY_DANGEROUS);
					ts.add(region);
				}
				if (definingExpression instanceof ITyped && ((ITyped) definingExpression).getType().isArray()) {
					TrackedSet ts = getState().getOrCreateTrackedSetContainedKeyValue(_POSSIBLY_DANGEROUS);
					ts.add(region);
				}

				// getFirstEmptyTrackedSet gives each default-defined structure its own set, so
				// clearing it in handleSafeVariables affects only that structure.
				if (UCfeFlags.testFlag(singleDefinition.getCfgElement(), UCfeFlags.DEFAULT_DEFINITION) && (region instanceof StructureRegion)) {
					TrackedSet ts = getState().getFirstEmptyTrackedSet();
					ts.addEmptyValue(_SUSPICIOUS_LOCAL_STRUCT);
					ts.add(region);
				}

				// Runs last, so a region can be both possibly dangerous and safe.
				addIfDefinedWithSafeValue(region, definingExpression);
			}
		}

		/**
		 * Runs only at exits from calls whose body has no control-flow graph; calls into analysed
		 * code are left to the simulation itself.
		 */
		private void handleSafeVariables(MethodExit methodExiting) {
			IModelMethod targetMethod = methodExiting.getTargetMethod();
			if(Configuration.isCfgAvailable(targetMethod)) {
				return;
			}
			
			RuleState state = getState();
			PathSimulationState pathSimulationState = state.getSimulationState();
			// A structure passed by pointer or reference to such a call may be filled by it, so
			// its suspicious sets are cleared.
			List<TrackedSet> trackedSetOfDangerousStructures = state.getAllTrackedSetsContainedKeyValue(_SUSPICIOUS_LOCAL_STRUCT);
			TrackedSet trackedSetOfSafeVariables = state.getOrCreateTrackedSetContainedKeyValue(_SAFE_VARIABLES);
			for (ISimpleExpression accessedValue : methodExiting.getCfgElement().getAccessedValues()) {
				Region region = USimulationStateReading.getRegion(pathSimulationState, accessedValue);
				if (region != null) {
					// Each accessed value is cast to ILValue, and its type decides whether it can
					// reach a target.
					IModelGeneralType type = ((ILValue) accessedValue).getType();
					if (type.isPointer() || type.isByRef()) {
						Region referenceTarget = USimulationStateReading.getReferenceTarget(pathSimulationState, region);
						for (TrackedSet supiciousTrackedSet : trackedSetOfDangerousStructures) {
							if (supiciousTrackedSet.contains(referenceTarget)) {
								supiciousTrackedSet.clear();
							}
						}
					}

					// A region becomes safe only when three things hold: its target was not
					// written by a non-terminating SET model, it was not reported at this call,
					// and the target's value is still unknown after the call.
					Region refRegion = USimulationStateReading.getReferenceTarget(pathSimulationState, region);
					Value refRegionValue = USimulationStateReading.getRegionValue(pathSimulationState, refRegion);
					if(!_notSafeRegionsFromCalls.contains(refRegion) && !isReportedRegionOnCfe(methodExiting.getCfgElement(), region) && !UValue.isKnownValue(refRegionValue)) {
						Value regionValue = USimulationStateReading.getRegionValue(pathSimulationState, region);
						trackedSetOfSafeVariables.add(region);
						Collection<Region> regionsEqualToValue = pathSimulationState.getReferringRegions(regionValue);
						// Every region holding the same value and every region holding a related
						// moved pointer is marked safe too, so aliases and offset pointers share
						// the status.
						Set<Region> movedPointerRegions = findMovedPointerRegions(regionValue);
						trackedSetOfSafeVariables.addAll(regionsEqualToValue);
						trackedSetOfSafeVariables.addAll(movedPointerRegions);
					}
				}
			}
			// The call's result variable, if it has a region, is always marked safe.
			ILValue definedVariable = methodExiting.getDefinedVariable();
			Region region = definedVariable != null ? USimulationStateReading.getRegion(pathSimulationState, definedVariable) : null;
			if (region != null) {
				trackedSetOfSafeVariables.add(region);
			}
		}

		/**
		 * Looks up the regions reported for the given element; a missing entry means none.
		 */
		private boolean isReportedRegionOnCfe(IControlFlowElement cfe, Region region) {
			Set<Region> reportedRegions = _reportedRegionsOnCfe.get(cfe);
			return reportedRegions != null && reportedRegions.contains(region);
		}

		/**
		 * Maps related pointer values back to the regions that refer to them. A null value gives
		 * an empty set.
		 */
		private Set<Region> findMovedPointerRegions(Value value) {
			if (value == null) {
				return Collections.emptySet();
			}
			Set<Value> movedPointerValues = getPrevAndNextPointerValues(value);
			Set<Region> result = new HashSet<>();
			for (Value movedPointerValue : movedPointerValues) {
				Collection<Region> regions = getState().getSimulationState().getReferringRegions(movedPointerValue);
				result.addAll(regions);
			}
			return result;
		}

		/**
		 * Uses a fresh listener for each call, so format state and messages never leak between
		 * calls. Only the last message the listener assigned is reported, but every region it
		 * reported is stored for this call's element, and flow continues after the violation.
		 */
		private void handleMethodEntering(MethodEntering methodEntering) {
			ILanguageDialect languageDialect = getSimulationContext().getLanguageDialect();
			NZTStringAffectedElementListener nztStringAffectedElementListener = new NZTStringAffectedElementListener(languageDialect);
			// Must run before the invocation, so the format argument's region is known when the
			// listener reaches it.
			nztStringAffectedElementListener.findFormatParameter(methodEntering.getMethodCall());

			UAffectedElement.invokeActionOnAffectedElement(_ztsFunctionMatcher, methodEntering.getMethodCall(), getState(),
					nztStringAffectedElementListener);
			if (nztStringAffectedElementListener._violationMessage != null) {
				ViolationPathComments comments = new ViolationPathComments();
				String sComment = UFormat.format(Messages.INVALID_USAGE_OF_NZTS_RULE_COMMENT, nztStringAffectedElementListener._sValueName);
				// The comment is attached to the last element of the current path, which is this
				// call.
				comments.append(getPath().getSize() - 1, sComment);

				_reportedRegionsOnCfe.put(methodEntering.getCfgElement(), nztStringAffectedElementListener._reportedRegions);
				violateAndContinueFlow(nztStringAffectedElementListener._violationMessage, comments);
			}
		}

		/**
		 * Dispatches after the default simulation, so every handler reads state that already
		 * includes this element's effects.
		 */
		@Override
		public void postSimulation(IPathElement element) {
			super.postSimulation(element);
			if (element instanceof ISingleDefinition) {
				handleDefinition((ISingleDefinition) element);
			} else if (element instanceof MethodExit) {
				handleSafeVariables((MethodExit) element);
			} else if (element instanceof MethodEntering) {
				handleMethodEntering((MethodEntering) element);
			}
		}

		/**
		 * Checks the affected arguments of one call and remembers the last violation message and
		 * name, plus every reported region. For format functions it keeps a parser and a counter
		 * that pair each later argument with the next format descriptor, so the order in which
		 * arguments are visited matters.
		 */
		private class NZTStringAffectedElementListener extends AbstractAffectedElementListener {

			private String _violationMessage = null;
			private String _sValueName = null;
			private ILanguageDialect _languageDialect;
			private Set<Region> _reportedRegions = new HashSet<>();
			/**
			 * Region of the argument for the last parameter whose name contains 'format' and whose
			 * type is pointer to char.
			 */
			private Region _formatRegion = null;
			/**
			 * Stays -1 until the format string is parsed; afterwards it is the number of format
			 * descriptors already consumed.
			 */
			private int _formatDescriptorCounter = -1;
			/**
			 * Null while the counter is -1; performAction reads it only when the counter is
			 * non-negative.
			 */
			private FormatStringParser _parser = null;

			public NZTStringAffectedElementListener(ILanguageDialect languageDialect) {
				_languageDialect = languageDialect;
			}

			/**
			 * Scans parameter names case-insensitively for 'format'. A match whose stripped type
			 * is pointer to primitive char selects the argument at the same position, and with
			 * several matches the last one wins.
			 */
			private void findFormatParameter(IMethodCall call) {
				IModelMethod targetMethod = call.getTargetMethod();
				String [] aNames = targetMethod.getParameterNames();
				for(int i = 0; i < aNames.length; i++) {
					if(aNames[i].toLowerCase().contains("format")) { //$NON-NLS-1$
						IModelGeneralType type = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(targetMethod.getParameterGeneralTypes()[i]);

						if(type.isPointer()) {
							IModelGeneralType elementType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type.getElementType());
							if(elementType.isPrimitive() && "char".equals(elementType.getName())) { //$NON-NLS-1$
								_formatRegion = USimulationStateReading.getRegion((AbstractSimulationState)getPath().getSimulationState(), (IExpression)call.getDescriptor().getParameters()[i]);
							}
						}
					}
				}
			}

			/**
			 * Looks at the array element at the constant's last index; if it holds a non-zero
			 * integer constant, the last character is dropped. Example: a 4-character constant
			 * whose element 3 holds a non-zero value becomes its first 3 characters, so a
			 * terminator in that position no longer counts. An element without a region or with a
			 * non-constant value leaves the constant unchanged.
			 */
			private StringConstant validateArrayStringConstant(StringConstant sValue, ArrayRegion arrayRegion) {
				IntegerConstant indexOfLastCharacter = IntegerConstant.get(ULanguage.getInt(_languageDialect), BigInteger.valueOf(sValue.getLength() - 1));
				Region lastIndexRegion = arrayRegion.getElementRegion(indexOfLastCharacter);
				if (lastIndexRegion != null) {
					Value value = USimulationStateReading.getRegionValue(getPath().getSimulationState(), lastIndexRegion);
					if (value instanceof IntegerConstant && ((IntegerConstant) value).getValue().intValue() != 0) {
						sValue = sValue.substring(0, sValue.getLength() -1);

					}
				}
				return sValue;
			}

			/**
			 * True when the region is an element of an array whose value is a string constant that
			 * still contains the terminator after validateArrayStringConstant. Bindings other than
			 * array elements are skipped.
			 */
			private boolean isElementOfNullTerminatedString(Region suspiciousRegion) {
				PathSimulationState pathSimulationState = getPath().getSimulationState();
				Set<SubRegionBinding> subRegionBindings = pathSimulationState.getSubRegionBindings(suspiciousRegion);
				for (SubRegionBinding binding : subRegionBindings) {
					if (!((Object) binding instanceof ArrayElementBinding)) {
						continue;
					}
					ArrayRegion arrayRegion = ((ArrayElementBinding) (Object) binding).getContainingArrayRegion();
					Value arrayRgionValue = USimulationStateReading.getRegionValue(pathSimulationState, arrayRegion);
					if (!((Object) arrayRgionValue instanceof StringConstant)) {
						continue;
					}
					StringConstant sValue = validateArrayStringConstant((StringConstant) (Object) arrayRgionValue, arrayRegion);
					if (sValue.getStringValue().contains(StringConstant.TERMINATOR)) {
						return true;
					}		
				}
				return false;
			}

			/**
			 * Checks one affected argument. The checks run in a fixed order and the first one that
			 * decides returns. A report only sets fields; handleMethodEntering raises the
			 * violation.
			 */
			@Override
			public void performAction(ILValue value, Region region) {
				super.performAction(value, region);

				PathSimulationState pathSimulationState = getPath().getSimulationState();
				Region suspiciousRegion = getSuspiciousRegion(value, region);
				if (suspiciousRegion == null) {
					return;
				}
				Value suspiciousValue = USimulationStateReading.getRegionValue(pathSimulationState, suspiciousRegion);

				// While a parsed format string has descriptors left, each call consumes the next
				// one. A %s precision no greater than a constant string's length bounds the read,
				// so the argument is accepted. Example: "%.3s" with "abcd" gives 4 >= 3 and
				// returns.
				FormatStringParser.ParameterDescriptor desc = null;
				if(_formatDescriptorCounter >= 0 && _formatDescriptorCounter < _parser.getParameterDescriptors().length) {
					_formatDescriptorCounter++;
					desc = _parser.getParameterDescriptors()[_formatDescriptorCounter - 1];
					if((Object) suspiciousValue instanceof StringConstant && isStringLengthEqualOrHigherThanFormatStringPrecision(((StringConstant) (Object) suspiciousValue).getStringValue().length(), desc)) {
						return;
					}
				}
				// An array whose whole length was filled from index 0 with non-zero data through
				// REPLACE models, and that holds no zero element, is reported at once. The
				// exception is a precision no greater than the largest replacement count, which
				// bounds the read.
				if (suspiciousRegion instanceof ArrayRegion) {
					ArrayRegion suspiciousArrayRegion = (ArrayRegion) suspiciousRegion;
					if((desc == null || !isStringLengthEqualOrHigherThanFormatStringPrecision(getReplacmentsMaxLength(suspiciousValue), desc))
							&& isReplacedFullyByNonZeroTerminatedValues(suspiciousValue, suspiciousArrayRegion.getLength())
							&& !isArrayRegionWithZeroAssignedAsOneOfItsElement(suspiciousArrayRegion)) {

						// Pattern 0 when the array has element sub-regions, pattern 1 otherwise.
						String sMessagePattern = (suspiciousArrayRegion.getSubRegions().size() > 0) ? getDescriptor().getErrorMessagePatterns()[0]
								: getDescriptor().getErrorMessagePatterns()[1];
						assignMessageAndReportedRegions(value, sMessagePattern);
						return;
					}
				}
				Value regionValue = USimulationStateReading.getRegionValue(pathSimulationState, region);
				// The format argument starts the parser. This happens only if the argument was not
				// reported above, and it only affects arguments visited after it.
				if (region.equals(_formatRegion) && (Object) suspiciousValue instanceof StringConstant) {
					_parser = new FormatStringParser(((StringConstant) (Object) suspiciousValue).getStringValue());
					_formatDescriptorCounter = 0;
				}
				// Related pointers into terminated data, or membership in a terminated string,
				// make the argument acceptable.
				if (isMovedPointersContainsZeroTerminatedString(regionValue) || isElementOfNullTerminatedString(suspiciousRegion)) {
					return;
				}
				// Unknown content that comes from parameters, globals or non-suspicious structures
				// is not reported unless the suspicious region holds a known value.
				if (canBeUnknownValue(region) && !hasAnyNonUnknownValue(suspiciousRegion)) {
					return;
				}
				if (isSafeValue(region)) {
					return;
				}
				// A string-constant array without element sub-regions is checked directly on the
				// constant.
				if ((Object) suspiciousValue instanceof StringConstant && suspiciousRegion instanceof ArrayRegion && ((ArrayRegion)suspiciousRegion).getSubRegionKeys().size() == 0) {
					checkNullTerminated((StringConstant) (Object) suspiciousValue, value);
					return;
				}
				if (suspiciousRegion instanceof ArrayRegion) {
					chekNullTerminatedString(value, (ArrayRegion) suspiciousRegion, suspiciousValue);
					return;
				}
				// For a plain pointer holding an integer constant, only a non-zero value pointing
				// to char is reported.
				if (suspiciousValue instanceof IntegerConstant) {
					checkNullTerminated(value, (IntegerConstant) suspiciousValue);
				}
			}

			/**
			 * Chooses the region whose content is checked. Parameters switch to their reference
			 * target, array-typed values return the target of the chosen region, and pointers
			 * return their target only when marked possibly dangerous; anything else is checked as
			 * it is. A null result makes performAction do nothing.
			 */
			private Region getSuspiciousRegion(ILValue value, Region region) {
				Region refTarget = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region);
				if(value instanceof IParameter && refTarget != null) {
					region = refTarget;
				}
				if(value.getType().isArray()) {
					return USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region);
				} 
				
				if(value.getType().isPointer()) {
					TrackedSet trackedSet = getState().getFirstTrackedSetContainedKeyValue(_POSSIBLY_DANGEROUS);
					if(trackedSet != null && trackedSet.contains(region)) {
						return USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region);
					}
				}
				return region;
			}

			/**
			 * True only for a %s descriptor with an explicit precision (not -1) that the length
			 * reaches. Example: precision 5 with length 5 gives true; a descriptor with no
			 * precision gives false.
			 */
			private boolean isStringLengthEqualOrHigherThanFormatStringPrecision(int length, FormatStringParser.ParameterDescriptor desc) {
				return desc._type == 's' && desc._precision != -1 && length >= desc._precision;
			}

			/**
			 * Follows the chain of REPLACE facts through each destination operand, reading the
			 * operands as destination, start, source and count, and returns the largest constant
			 * count. Example: counts 3 then 8 give 8. A replacement that does not start at zero or
			 * has a non-constant count gives -1, as does no replacement at all.
			 */
			private int getReplacmentsMaxLength(Value suspiciousValue) {
				int result = -1;
				NAryExpression replacedExpression = findReplacedStringExpression(suspiciousValue);
				Value dest;
				while(replacedExpression != null) {
					Value[] aValues = replacedExpression.getOperands();
					dest = aValues[0];
					Value count = aValues[3];
					Value beginig = aValues[1];

					if(!UConstant.isZero(beginig)) {
						return -1;
					}

					if(!(count instanceof IntegerConstant)) {
						return -1;
					}

					int countValue = ((IntegerConstant)count).getValue().intValue();
					if(countValue > result) {
						result = countValue;
					}

					// The chain ends when a destination has no REPLACE fact, because
					// findReplacedStringExpression then returns null.
					replacedExpression = dest != null ? findReplacedStringExpression(dest) : null;
				}
				return result;
			}

			/**
			 * Walks the same chain and returns true once a replacement starting at zero, whose
			 * source is non-zero throughout its count, has a count equal to the array length.
			 * Example: length 4 with a count-4 replacement of non-zero data gives true. A count of
			 * 2 moves on to the next link and gives false when the chain ends.
			 */
			private boolean isReplacedFullyByNonZeroTerminatedValues(Value suspiciousValue, Value arrayLength) {
				NAryExpression replacedExpression = findReplacedStringExpression(suspiciousValue);
				Value dest;
				while(replacedExpression != null) {
					Value[] aValues = replacedExpression.getOperands();
					dest = aValues[0];
					Value count = aValues[3];
					Value beginig = aValues[1];
					Value source = aValues[2];

					if(!UConstant.isZero(beginig)) {
						return false;
					}

					if(!isFullyIncorrectString(source, count)) {
						return false;
					}
					if(UValue.areEqualRegardlessType(arrayLength, count)) {
						return true;
					}
					replacedExpression = dest != null ? findReplacedStringExpression(dest) : null;
				}
				return false;
			}

			/**
			 * A constant source is a fill value, so it is fully non-zero exactly when the constant
			 * is non-zero. Otherwise the source must be the value of an array region. Its
			 * initialiser values, overlaid with the values at constant indexes, must be present
			 * and non-zero for every index below count.
			 */
			private boolean isFullyIncorrectString(Value source, Value count) {
				if(source instanceof IntegerConstant) {
					return ((IntegerConstant)source).getValue().intValue() != 0;
				}

				if(!(count instanceof IntegerConstant)) {
					return false;
				}
				int countInt = ((IntegerConstant)count).getValue().intValue();
				ArrayRegion arrayRegion = findRegionForValue(source);
				if(arrayRegion == null) return false;
				IValueProvider valueProvider = arrayRegion.getValueProvider();
				Map<Integer, ISimpleExpression> arrayValues = getArrayInitValues(valueProvider);
				for(Map.Entry<Value, Region> entry : arrayRegion.getSubRegionsEntrySet()) {
					Value index = entry.getKey();
					Value indexValue = USimulationStateReading.getRegionValue(getPath().getSimulationState(), entry.getValue());
					// A zero written at an unknown index may lie inside the range, so the source
					// is not treated as fully non-zero.
					if(UConstant.isZero(indexValue) && index instanceof UnknownValue) {
						return false;
					} else if(index instanceof IntegerConstant) {
						arrayValues.put(((IntegerConstant)index).getValue().intValue(), indexValue);
					}
				}
				return !containsZero(arrayValues, countInt);
			}

			/**
			 * Returns the initialiser values of an ArrayInitValueProvider; any other provider
			 * gives an empty map, so every index counts as missing.
			 */
			private Map<Integer, ISimpleExpression> getArrayInitValues(IValueProvider valueProvider) {
				if((Object) valueProvider instanceof ArrayInitValueProvider) {
					return ((ArrayInitValueProvider) (Object) valueProvider).getSetValues();
				} else {
					return new HashMap<>();
				}
			}

			/**
			 * A missing entry counts as a zero. Example: length 3 with entries for indexes 0 and 2
			 * only gives true, because index 1 is absent.
			 */
			private boolean containsZero(Map<Integer, ISimpleExpression> arrayValues, int length) {
				for(int i = 0; i < length; i++) {
					ISimpleExpression arrayValue = arrayValues.get(i);
					if(arrayValue == null || UConstant.isZero(arrayValue)) {
						return true;
					}
				}
				return false;
			}

			/**
			 * Scans every region of the state and returns the first array region whose value
			 * equals the given value, or null if there is none.
			 */
			private ArrayRegion findRegionForValue(Value value) {
				for(Region region : getState().getSimulationState().getRegions()) {
					Value regionValue = USimulationStateReading.getRegionValue(getState().getSimulationState(), region);
					if(region instanceof ArrayRegion && value.equals(regionValue)) {
						return (ArrayRegion) region;
					}
				}
				return null;
			}

			/**
			 * Returns the first expression from an n-ary fact about an unknown value whose
			 * left-hand side is that value and which is a REPLACE simulation model. Any other
			 * value gives null, which ends the chains above.
			 */
			private NAryExpression findReplacedStringExpression(Value value) {
				if(!(value instanceof UnknownValue)) {
					return null;
				}

				Collection<IFact> facts = getPath().getSimulationState().getFacts((UnknownValue)value);

				for(IFact fact : facts) {
					if(!((Object) fact instanceof NAryExpressionFact)) {
						continue;
					}
					NAryExpressionFact nAryFact = (NAryExpressionFact) (Object) fact;
					if(!nAryFact.getLeftHandSide().equals(value)) {
						continue;
					}
					NAryExpression expr = nAryFact.getExpression();
					if(isReplaceSimulationModel(expr)) {
						return expr;
					}
				}
				return null;
			}

			private boolean isReplaceSimulationModel(NAryExpression expression) {
				return ((Object) expression.getFunction() instanceof SimulationModelFunction) && (expression.getOperator() == StringOperator.REPLACE);
			}

			/**
			 * True when the array's elements are initialised and some element sub-region holds
			 * zero.
			 */
			private boolean isArrayRegionWithZeroAssignedAsOneOfItsElement(ArrayRegion arrayRegion) {
				return arrayRegion.areElementsInitialized() && arrayRegion.getSubRegions().stream()
						.anyMatch(subRegion -> UConstant.isZero(USimulationStateReading.getRegionValue(getPath().getSimulationState(), subRegion)));
			}

			/**
			 * A region in the safe set is accepted whatever its content.
			 */
			private boolean isSafeValue(Region region) {
				TrackedSet trackedSet = getState().getFirstTrackedSetContainedKeyValue(_SAFE_VARIABLES);
				return trackedSet != null && trackedSet.contains(region);
			}

			/**
			 * Acts only when the region's value or its target's value is unknown; otherwise it
			 * returns false. Such a value is accepted if it belongs to a parameter or global of
			 * the first call-stack entry, to a global, or to an operand of a binary fact about it.
			 * It is also accepted if a structure that is not a suspicious default-initialised
			 * local links to it.
			 */
			private boolean canBeUnknownValue(Region region) {
				Value value = USimulationStateReading.getRegionValue(getPath().getSimulationState(), region);
				Region regionTarget = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region);
				Value targetValue = regionTarget != null ? USimulationStateReading.getRegionValue(getPath().getSimulationState(), regionTarget) : null;
				if(value instanceof UnknownValue || targetValue instanceof UnknownValue) {
					ParametersAndGlobalsValueVisitor parametersAndGlobalsVisitor = new ParametersAndGlobalsValueVisitor();
					getPath().getSimulationState().getEnvironment().getCallsStackVariables().get(0)
							.visitSimpleLValueRegionPairs(parametersAndGlobalsVisitor);
					if(!parametersAndGlobalsVisitor._safeValues.contains(value) &&
							!parametersAndGlobalsVisitor._safeValues.contains(targetValue)) {
						// The visitor keeps the values it already collected, so this second check
						// covers both the call-stack entry and the globals.
						getPath().getSimulationState().getEnvironment().globals().visitSimpleLValueRegionPairs(parametersAndGlobalsVisitor);
						if(!parametersAndGlobalsVisitor._safeValues.contains(value) &&
								!parametersAndGlobalsVisitor._safeValues.contains(targetValue)) {
							// Binary-fact operands are matched against the collected values and
							// also kept for the structure scan below.
							List<UnknownValue> binaryFactValues = new ArrayList<>();
							for (UnknownValue unknownValue : getAllBinaryFactValues(value)) {
								binaryFactValues.add(unknownValue);
								if (parametersAndGlobalsVisitor._safeValues.contains(unknownValue)) {
									return true;
								}
							}
							for (UnknownValue unknownValue : getAllBinaryFactValues(targetValue)) {
								binaryFactValues.add(unknownValue);
								if (parametersAndGlobalsVisitor._safeValues.contains(unknownValue)) {
									return true;
								}
							}
							List<Region> regions = new ArrayList<>();
							regions.add(region);
							if (regionTarget != null) {
								regions.add(regionTarget);
							}
							// Default-defined local structures that are still suspicious cannot
							// vouch for the value, so they are skipped.
							List<TrackedSet> suspiciousStructsTrackedSets = getState().getAllTrackedSetsContainedKeyValue(_SUSPICIOUS_LOCAL_STRUCT);							
							for(Region reg : getPath().getSimulationState().getRegions()) {
								if(!(reg instanceof StructureRegion)) {
									continue;
								}
								boolean bIsSuspiciousStruct = false;
								for(TrackedSet trackedSet : suspiciousStructsTrackedSets) {
									if(trackedSet.contains(reg)) {
										bIsSuspiciousStruct = true;
										break;
									}
								}
								if(bIsSuspiciousStruct) {
									continue;
								}

								// A structure field that is the region or its target, points to
								// either of them, or holds one of the fact operands links the
								// value to that structure.
								for(Region subRegion : ((StructureRegion)reg).getSubRegions()) {
									if(regions.contains(subRegion)) {
										return true;
									}

									Region targetRegion = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), subRegion);
									if(targetRegion != null && regions.contains(targetRegion)) {
										return true;
									}

									Value val = USimulationStateReading.getRegionValue(getPath().getSimulationState(), subRegion);
									if(val != null && binaryFactValues.contains(val)) {
										return true;
									}

									val = USimulationStateReading.getRegionValue(getPath().getSimulationState(), targetRegion);
									if(val != null && binaryFactValues.contains(val)) {
										return true;
									}
								}
							}
							return false;
						} else {
							return true;
						}
					} else {
						return true;
					}
				}
				return false;
			}

			/**
			 * Collects the unknown operands of every binary fact about an unknown value.
			 * Duplicates are kept, and any other value gives an empty list.
			 */
			private List<UnknownValue> getAllBinaryFactValues(Value value) {
				List<UnknownValue> result = new ArrayList<>();
				if (!(value instanceof UnknownValue)) {
					return result;
				}
				for (IFact fact : (Collection<IFact>) (Collection) getPath().getSimulationState().getFacts((UnknownValue) value)) {
					if ((Object) fact instanceof BinaryExpressionFact) {
						BinaryExpressionFact binaryExpressionFact = (BinaryExpressionFact) (Object) fact;
						if (binaryExpressionFact.getExpression().getFirstOperand() instanceof UnknownValue) {
							result.add((UnknownValue) binaryExpressionFact.getExpression().getFirstOperand());
						}
						if (binaryExpressionFact.getExpression().getSecondOperand() instanceof UnknownValue) {
							result.add((UnknownValue) binaryExpressionFact.getExpression().getSecondOperand());
						}
					}
				}
				return result;
			}
			
			/**
			 * Runs the visitor over the first call-stack entry and then over the globals, stopping
			 * once a known value is found. Each visit reads only the suspicious region's value, so
			 * the result is true when at least one visit happens while that value is not unknown.
			 */
			private boolean hasAnyNonUnknownValue(Region suspiciousRegion) {
				NonUnknownValueVisitor nonUnknownValueVisitor = new NonUnknownValueVisitor(suspiciousRegion);
				getPath().getSimulationState().getEnvironment().getCallsStackVariables().get(0)
							.visitSimpleLValues(nonUnknownValueVisitor, suspiciousRegion);
				if(nonUnknownValueVisitor._bHasAnyNonUnkownValue) {
					return true;
				}
				getPath().getSimulationState().getEnvironment().globals()
					.visitSimpleLValues(nonUnknownValueVisitor, suspiciousRegion);
				return nonUnknownValueVisitor._bHasAnyNonUnkownValue;
			}

			/**
			 * Skips multidimensional arrays and arrays already judged terminated. String-constant
			 * content is trimmed by validateArrayStringConstant and checked for the terminator.
			 * Any other content is reported unless it is an element access into an array that
			 * itself passes the check.
			 */
			private void chekNullTerminatedString(ILValue lValue, ArrayRegion arrayRegion, Value supiciousValue) {
				if (arrayRegion.getLengthsCount() > 1) {
					// For multidimensional arrays we have everything returned by same region, so
					// check for null doesn't make sense - it will be almost always "found"
					return;
				}
				if (isArrayNullTerminated(arrayRegion)) {
					return;
				}

				Collection<Region> arrayRegions = arrayRegion.getSubRegions();
				if ((Object) supiciousValue instanceof StringConstant) {
					StringConstant sValue = validateArrayStringConstant((StringConstant) (Object) supiciousValue, arrayRegion);
					checkNullTerminated(sValue, lValue);
				} else {
					if(lValue instanceof ArrayElementAccess) {
						if(isSafeArray((ArrayElementAccess) lValue)) {
							return;
						}
					}
					String sMessagePattern = (arrayRegions.size() > 0) ? getDescriptor().getErrorMessagePatterns()[0]
							: getDescriptor().getErrorMessagePatterns()[1];
					assignMessageAndReportedRegions(lValue, sMessagePattern);
				}
			}
			
			/**
			 * Runs a separate listener without format state over the whole array of an element
			 * access; the array is safe when that listener assigns no message. Regions it reports
			 * stay with that separate listener.
			 */
			private boolean isSafeArray(ArrayElementAccess arrayAccess) {
				ILValue array = arrayAccess.getArray();
				Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), array);
				ILanguageDialect languageDialect = getSimulationContext().getLanguageDialect();
				NZTStringAffectedElementListener listener = new NZTStringAffectedElementListener(languageDialect);
				listener.performAction(array, region);
				return listener._violationMessage == null;				
			}

			/**
			 * Reports with pattern 0 when the constant contains no terminator anywhere.
			 */
			private void checkNullTerminated(StringConstant stringConstant, ILValue lValue) {
				if (!stringConstant.getStringValue().contains(StringConstant.TERMINATOR)) {
					assignMessageAndReportedRegions(lValue, getDescriptor().getErrorMessagePatterns()[0]);
				}
			}

			/**
			 * Reports with pattern 0 only for a non-zero constant held by a pointer whose stripped
			 * element type is the C++ primitive char. Zero and other pointer types pass.
			 */
			private void checkNullTerminated(ILValue lValue, IntegerConstant integerConstant) {
				if (integerConstant.getValue().intValue() != 0 && lValue.getType().isPointer()
						&& ((Object) CppLanguage.get().findPrimitive("char")) //$NON-NLS-1$
								.equals(UModelGeneralType.stripTypedefsVolatileConstAndAtomic(lValue.getType().getElementType()))) {
					assignMessageAndReportedRegions(lValue, getDescriptor().getErrorMessagePatterns()[0]);
				}
			}

			/**
			 * Records the printable name and the region of the value, and formats the message with
			 * that name. A later report on the same listener replaces the name and message but
			 * adds to the regions.
			 */
			private void assignMessageAndReportedRegions(ILValue lValue, String messagePattern) {
				_sValueName = UExpressionDumper.getPresentationForExpression(getPath(), lValue);
				Region reportedRegion = USimulationStateReading.getRegion(getState().getSimulationState(), lValue);
				_reportedRegions.add(reportedRegion);
				_violationMessage = UFormat.format(messagePattern, _sValueName);
			}

		}

		/**
		 * Collects the unknown values that parameters and globals hold: a variable's own region,
		 * its array elements, and the same for its reference target. canBeUnknownValue uses them
		 * to recognise input-derived content.
		 */
		private class ParametersAndGlobalsValueVisitor implements ISimpleLValueRegionVisitor {

			/**
			 * A list, so duplicates are possible; it is only used for membership tests.
			 */
			private List<UnknownValue> _safeValues = new ArrayList<>();

			@Override
			public void visit(ISimpleLValue variable, Region region) {
				if(variable instanceof Parameter || variable instanceof GlobalVariable) {
					collectValues(region);
					collectValues(USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region));
				}
			}

			private void collectValues(Region region) {
				if(region == null) return;
				if (region instanceof ArrayRegion) {
					collectArraySubRegionValue((ArrayRegion) region);
				}
				Value value = USimulationStateReading.getRegionValue(getPath().getSimulationState(), region);
				if(value instanceof UnknownValue) {
					_safeValues.add((UnknownValue)value);
				}
			}

			private void collectArraySubRegionValue(ArrayRegion arrayRegion) {
				for(Region subRegion: arrayRegion.getSubRegions()) {
					Value subValue = USimulationStateReading.getRegionValue(getPath().getSimulationState(), subRegion);
					if(subValue instanceof UnknownValue) {
						_safeValues.add((UnknownValue)subValue);
					}
				}
			}
		}


		/**
		 * Once set, the flag stays true and every later visit returns early.
		 */
		private class NonUnknownValueVisitor implements ISimpleLValueVisitor {

			private boolean _bHasAnyNonUnkownValue;
			private Region _region;

			public NonUnknownValueVisitor(Region region) {
				_region = region;
			}

			@Override
			public void visitSimpleLValue(ISimpleLValue variable) {
				if(_bHasAnyNonUnkownValue) {
					return;
				}

				Value value = USimulationStateReading.getRegionValue(getPath().getSimulationState(), _region);
				_bHasAnyNonUnkownValue = !(value instanceof UnknownValue);
			}
		}

		/**
		 * Gathers the unknown values directly related to one pointer value. At construction these
		 * are its predecessors and successors in the inequalities graph; later, each fact adds
		 * arithmetic neighbours. Values wrapped in UnknownValueVertexValue are unwrapped, and all
		 * other values are ignored.
		 */
		private class PointerValueCollector implements Consumer<BinaryExpressionFact> {

			private Set<UnknownValue> _pointers = new HashSet<>();
			private UnknownValue _pointerValue;

			private void addIfUnknown(Object value) {
				if(value instanceof UnknownValue) {
					_pointers.add((UnknownValue)value);
				} else if(value instanceof UnknownValueVertexValue) {
					_pointers.add(((UnknownValueVertexValue) value).getUnknownValue());
				}

			}

			public PointerValueCollector(UnknownValue pointerValue) {
				_pointerValue = pointerValue;
				Vertex<Value> vertex = 
						getPath().getSimulationState().getInequalitiesGraph().getDag().getVertex(new UnknownValueVertexValue(_pointerValue));
				if (vertex != null) {
					for(Vertex<Value> prev : UGraph.getPredecessors(vertex)) {
						addIfUnknown(prev.value());
					}
					for(Vertex<Value> next : UGraph.getSuccessors(vertex)) {
						addIfUnknown(next.value());
					}
				}
			}

			public Set<UnknownValue> getPointers() {
				return _pointers;
			}

			/**
			 * For lhs = a + b, a tracked operand adds lhs as a moved pointer, and a tracked lhs
			 * adds the first operand as its base. Example: q = p + 2 adds q when p is tracked and
			 * p when q is tracked.
			 */
			protected void visitPlusBinaryExpressionFact(BinaryExpressionFact binFact) {
				BinaryExpression binExpr = binFact.getExpression();
				Value lhs = binFact.getLeftHandSide();
				Value first = binExpr.getFirstOperand();
				Value second = binExpr.getSecondOperand();
				
				if (first.equals(_pointerValue) || second.equals(_pointerValue)) {
					addIfUnknown(lhs);
				}
				if (lhs.equals(_pointerValue)) {
					addIfUnknown(first);
				}
			}
			
			/**
			 * For lhs = a - b, only the direction from a tracked lhs to the first operand is
			 * followed.
			 */
			protected void visitMinusBinaryExpressionFact(BinaryExpressionFact binFact) {
				BinaryExpression binExpr = binFact.getExpression();
				Value lhs = binFact.getLeftHandSide();
				Value first = binExpr.getFirstOperand();
				if (lhs.equals(_pointerValue)) {
					addIfUnknown(first);
				}
			}
			
			/**
			 * Facts with operators other than PLUS and MINUS add nothing.
			 */
			@Override
			public final void accept(BinaryExpressionFact binExprFact) {
				BinaryExpression binExpr = binExprFact.getExpression();
				BinaryOperator operator = binExpr.getOperator();
				if (operator.equals(BinaryOperator.PLUS)) {
					visitPlusBinaryExpressionFact(binExprFact);
				}
				if (operator.equals(BinaryOperator.MINUS)) {
					visitMinusBinaryExpressionFact(binExprFact);
				}
			}
		}
	}
}
