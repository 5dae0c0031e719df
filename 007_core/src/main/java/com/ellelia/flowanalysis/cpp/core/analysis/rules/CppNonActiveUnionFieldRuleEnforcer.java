/*
 * Detects reads of a union member other than the one last written, by hooking into the symbolic
 * path simulation. Each union region gets a tracked set pack that pairs the union with its active
 * field. Allocation, assignment, copy and initializer calls update that pack, and flags mark the
 * active field as unknown or as set by an initializer. Before each path element is simulated,
 * UsageTraverser collects the l-values the element reads, and valueUsage maps each one, through
 * sub-region bindings, to every enclosing union and the member that holds it. Reading a member
 * other than the active one raises a violation whose path comments name the field made active at
 * each assignment.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.URegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState.TrackedSetPack;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 共用体（union）の非アクティブフィールドへのアクセスを検出するルールです。<br>
 * <br>
 * 共用体では一度に 1 つのフィールドしかアクティブになりません。
 * 最後に代入されたフィールドがアクティブフィールドとして追跡され、それ以外のフィールドが使用されると違反が報告されます。<br>
 *
 * <h4>パラメーター:</h4>
 * <br>
 * <b>reportWhenReadingCharArray</b>: 文字配列から読み取るときにルールによって違反を報告するかどうかを決定します。
 * このパラメーターを無効にすると、文字配列から読み取る場合に、ルールによって違反が報告されません。<br>
 */
public class CppNonActiveUnionFieldRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	/**
	 * Value of the reportWhenReadingCharArray parameter. When it is false, reads through a union
	 * member whose scalar region has a char, signed char or unsigned char array type are not
	 * reported.
	 */
	private final boolean _reportOnCharArrayRead;
	
	public static final String REPORT_ON_CHAR_ARRAY = "reportWhenReadingCharArray"; //$NON-NLS-1$
	
	/**
	 * Keys for the two tracked sets of a pack (the union, and its active field regions) and for
	 * the flags and values stored on the union set.
	 */
	private static final String UNION_TRACKED_SET = "UNION_TS"; //$NON-NLS-1$
	private static final String ACTIVE_FIELD = "ACTIVE_FIELD"; //$NON-NLS-1$
	private static final String ACTIVE_FIELD_UNKNOWN = "ACTIVE_FIELD_UNKNOWN"; //$NON-NLS-1$
	/**
	 * Number of leading path elements to leave out of a violation path; it is stored only when the
	 * union starts being tracked at allocation.
	 */
	private static final String OMITTED_ELEMENTS = "_OMITTED_ELEMENTS"; //$NON-NLS-1$
	private static final String CAUSE_MESSAGE = "CAUSE_MESSAGE"; //$NON-NLS-1$
	/**
	 * Key of one tracked set, shared by all unions in a state, that holds the field regions
	 * already reported.
	 */
	private static final String REPORTED = "REPORTED"; //$NON-NLS-1$
	private static final String UNION_SAEFTY_SET = "UNION_SAEFTY_SET"; //$NON-NLS-1$
	
	/**
	 * Holds no state, so one instance serves every path.
	 */
	private final UsageTraverser _usageTraverser = new UsageTraverser();

	/**
	 * Matches calls that initialize regions; findInitializedRegions uses it when a method is
	 * entered.
	 */
	private final AbstractMethodMatcher<IMethodDescriptor> _initializerMethodMatcher = UModels.getModeler(ModelAspectId.INITIALIZER_MODEL);

	/**
	 * The parameter is read once, so its value is fixed for the enforcer's lifetime.
	 */
	public CppNonActiveUnionFieldRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
		_reportOnCharArrayRead = parameters.getBooleanValue(REPORT_ON_CHAR_ARRAY);
	}

	/**
	 * Supplies the subclassed state so the comment maps stay with each path's state and are copied
	 * when that state is cloned.
	 */
	protected RuleState createRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory){
		return new CppNonActiveUnionFieldRuleState(path, trackedSetFactory);
	}

	/**
	 * Each rule state gets its own detector, and all union tracking happens in that detector's
	 * simulation callbacks.
	 */
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new CppNonActiveUnionFieldVD(state);
	}
	
	/**
	 * The cast holds for violations raised by this enforcer, which are all built as
	 * CppNonActiveUnionFieldViolation in valueUsage.
	 */
	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		return new CppNonActiveUnionFieldPresentationProvider((CppNonActiveUnionFieldViolation)violation);
	}

	/**
	 * Receives the simulation callbacks for one path and keeps all union data in the tracked set
	 * packs of its rule state.
	 */
	private class CppNonActiveUnionFieldVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		public CppNonActiveUnionFieldVD(RuleState ruleState) {
			super(ruleState);
		}

		/**
		 * The superclass handles the allocation first. A union region then gets a pack with no
		 * active field recorded yet.
		 */
		@Override
		public void structureAllocation(StructureRegion structureRegion, IValueProvider valueProvider) {
			super.structureAllocation(structureRegion, valueProvider);
			if (URegion.isUnion(structureRegion)) {
				trackUnionAlocation(structureRegion);
			}
		}
		
		/**
		 * Three cases follow. A normal assignment makes the written region the active member of
		 * every enclosing union. An unknown value given to a union through a parameter of an empty
		 * method makes that union's active field unknown. For any other region hit that way, every
		 * enclosing union becomes unknown unless the region is already tracked as an active field,
		 * in which case nothing changes.
		 */
		@Override
		public void regionAssignment(Region region, Value value, RegionAssignmentInfo info) {
			super.regionAssignment(region, value, info);
			PathSimulationState simState = getPath().getSimulationState();		
			if (!info.isAssignmentUnknownValueToParamEmptyMethod()) {
				regionAssignement(region);
			} else if (URegion.isUnion(region)) {
				// 不明な値が代入された共用体はアクティブフィールドを不明とする
				setFlagToUnionTrackedSet(region, ACTIVE_FIELD_UNKNOWN);
			} else {
				if (!isTrackedAsActiveRegionField(region)) {
					// 領域を含むすべての共用体のアクティブフィールドを不明とする
					Map<Region, Region> unionRegToActiveFieldRegMap = new HashMap<>();
					final Set<SubRegionBinding> containgRegionBindings = simState.getSubRegionBindings(region);
					filltUnionRegionToFieldRegionMap(unionRegToActiveFieldRegMap, containgRegionBindings, new HashSet<>());
					
					unionRegToActiveFieldRegMap.keySet().forEach(unionRegion -> setFlagToUnionTrackedSet(unionRegion, ACTIVE_FIELD_UNKNOWN));
				}
			}
		}
		
		/**
		 * A copy writes the target, so it is handled like an assignment to the target; the source
		 * is not checked here.
		 */
		@Override
		public void regionCopy(Region source, Region target) {
			super.regionCopy(source, target);
			regionAssignement(target);
		}

		/**
		 * Read checks for an element run before the superclass's preSimulation for that same
		 * element.
		 */
		@Override
		public boolean preSimulation(IPathElement element) {
			// Regions that the initializer model reports as affected by the entered call are
			// recorded before the reads of this element are checked.
			if (element instanceof MethodEntering) {
				findInitializedRegions(((MethodEntering) element).getMethodCall());
			}
			// Method exit elements are not scanned for reads.
			if (!(element instanceof MethodExit)) {
				_usageTraverser.traverse(element, this::valueUsage);
			}
			return super.preSimulation(element);
		}
		
		/**
		 * An affected union gets the UNION_SAEFTY_SET flag, and valueUsage then skips it;
		 * trackUnionActiveField never removes that flag. Any other affected region counts as an
		 * assignment that activates its enclosing members.
		 */
		private void findInitializedRegions(IMethodCall methodCall) {
			UAffectedElement.invokeActionOnAffectedElement(
					_initializerMethodMatcher,
					methodCall,
					getState(),
					false,
					new AbstractAffectedElementListener() {
						@Override
						public void performAction(ILValue expr, Region region) {
							if (URegion.isUnion(region)) {
								setFlagToUnionTrackedSet(region, UNION_SAEFTY_SET);
							} else {
								regionAssignement(region);
							}
						}
					});
		}

		/**
		 * A non-null pack found under the ACTIVE_FIELD key for this region counts as the region
		 * being tracked as some union's active field.
		 */
		private boolean isTrackedAsActiveRegionField(Region region) {
			TrackedSetPack tsp = getState().getTrackedSetPack(ACTIVE_FIELD, region);
			return tsp != null;
		}
		
		/**
		 * Example: for union U { struct { int a; } s; float f; } u, writing u.s.a maps U to the
		 * region of s, so s becomes U's active field. With nested unions, each enclosing union
		 * gets its own direct member.
		 */
		private void regionAssignement(Region region) {
			PathSimulationState simState = getPath().getSimulationState();
			Map<Region, Region> unionRegToActiveFieldRegMap = new HashMap<>();
			final Set<SubRegionBinding> containgRegionBindings = simState.getSubRegionBindings(region);
			filltUnionRegionToFieldRegionMap(unionRegToActiveFieldRegMap, containgRegionBindings, new HashSet<>());
			
			unionRegToActiveFieldRegMap.forEach((unionReg, activeFieldReg) -> trackUnionActiveField(unionReg, activeFieldReg));
		}

		/**
		 * Only unions that already have a pack get the flag. An untracked union is left as it is,
		 * and valueUsage skips untracked unions anyway.
		 */
		private void setFlagToUnionTrackedSet(Region unionRegion, String flag) {
			TrackedSetPack tsp = getState().getTrackedSetPack(UNION_TRACKED_SET, unionRegion);
			if (tsp != null) {
				tsp.addFlag(flag);
			} 
		}
		
		/**
		 * The pack is created only the first time, so a repeated allocation callback for the same
		 * region keeps the first recorded path position.
		 */
		private void trackUnionAlocation(Region unionRegion) {
			TrackedSetPack tsp = getState().getTrackedSetPack(UNION_TRACKED_SET, unionRegion);
			if (tsp == null) {
				tsp = getState().addNewTrackedSetPack(UNION_TRACKED_SET, ACTIVE_FIELD);
				TrackedSet tsWithUnion = tsp.getTrackedSet(UNION_TRACKED_SET);
				tsWithUnion.add(unionRegion);
				// Example: if the path holds 5 elements when the union is allocated, 4 is stored
				// here and later passed to getPath when a violation is built.
				tsWithUnion.addValue(OMITTED_ELEMENTS, getPath().getSize() - 1);
				tsWithUnion.addValue(CAUSE_MESSAGE, Messages.NON_ACTIVE_UNION_FIELD_IS_USED_CASUE_MESSAGE_1);
			}
		}

		/**
		 * Replaces the active field set with exactly one region and clears the unknown flag, so a
		 * known write after an unknown one turns reporting back on. A union first seen here has no
		 * OMITTED_ELEMENTS or CAUSE_MESSAGE values, so its violations omit nothing and use the
		 * default cause message.
		 */
		private void trackUnionActiveField(Region unionRegion, Region activeFieldRegion) {
			final CppNonActiveUnionFieldRuleState state = (CppNonActiveUnionFieldRuleState) getState();
			TrackedSetPack tsp = state.getTrackedSetPack(UNION_TRACKED_SET, unionRegion);
			final TrackedSet tsWithActiveField;
			final TrackedSet tsWithUnion;
			if (tsp != null) {
				// is already tracked
				tsp.removeFlag(ACTIVE_FIELD_UNKNOWN);
				tsWithActiveField = tsp.getTrackedSet(ACTIVE_FIELD);
				tsWithActiveField.clear();
				tsWithActiveField.add(activeFieldRegion);
				tsWithUnion = tsp.getTrackedSet(UNION_TRACKED_SET);
			} else {
				// not tracked yet
				tsp = getState().addNewTrackedSetPack(UNION_TRACKED_SET, ACTIVE_FIELD);
				tsWithActiveField = tsp.getTrackedSet(ACTIVE_FIELD);
				tsWithUnion = tsp.getTrackedSet(UNION_TRACKED_SET);
				tsWithActiveField.add(activeFieldRegion);
				tsWithUnion.add(unionRegion);
			}
			
			// The comment is attached to the element preceding the current one
			IFlowPathElementPointer currElPointer = getPath().getLastElementPointer();
			// With no previous element, nothing is recorded. A second write under the same pointer
			// replaces the earlier field name.
			if (currElPointer.hasPrevious()) {
				String regionName = USimulationStateReading.getRegionName(activeFieldRegion, state);
				state.putCommentForElPointer(tsWithUnion, currElPointer.getPrevious(), regionName);
			}
		}
		
		/**
		 * Called for each l-value the current element reads.
		 */
		private void valueUsage(ILValue value) {
			final PathSimulationState simState = getPath().getSimulationState();
			// A union member read directly, or any region nested inside one, leads back to the
			// union through the bindings.
			final Region regionValue = USimulationStateReading.getRegion(getPath().getSimulationState(), value);
			final Map<Region, Region> unionRegToUsedFieldRegMap = new HashMap<>();
			final Set<SubRegionBinding> containgRegionBindings = simState.getSubRegionBindings(regionValue);
			filltUnionRegionToFieldRegionMap(unionRegToUsedFieldRegMap, containgRegionBindings, new HashSet<>());
			// Each enclosing union is checked on its own, so one read can raise several
			// violations, one per union. Example: with U's active field set to f, reading u.s.a
			// reports s for U.
			for (Map.Entry<Region, Region> entry: unionRegToUsedFieldRegMap.entrySet()) {
				Region unionRegion = entry.getKey();
				Region fieldRegion = entry.getValue();
				if (isRegionReported(fieldRegion)) {
					// Each field region is reported only once
					continue;
				}
				TrackedSetPack tsp = getState().getTrackedSetPack(UNION_TRACKED_SET, unionRegion);
				if (tsp == null || tsp.containsFlag(ACTIVE_FIELD_UNKNOWN) || tsp.containsFlag(UNION_SAEFTY_SET)) {
					// Union not tracked, or its active field is unknown or set by an initializer
					continue;
				}
				// A null snapshot skips the union.
				Set<Region> activeFieldRegions = tsp.getTrackedSet(ACTIVE_FIELD).getSnapshotSet();
				if (activeFieldRegions == null) {
					continue;
				}
				// The char array exemption tests this union's direct member region, not the region
				// that was originally read.
				if (!_reportOnCharArrayRead && isCharArrayRegion(fieldRegion)) {
					continue;
				}
				if (activeFieldRegions.contains(fieldRegion)) {
					// The used field is the active one
					continue;
				}
				
				CppNonActiveUnionFieldRuleState state = (CppNonActiveUnionFieldRuleState) getState();
				TrackedSet unionTrackedSet = tsp.getTrackedSet(UNION_TRACKED_SET);
				// Stays zero for unions that were tracked only through an assignment.
				int noOfOmittedElements = 0;
				if (unionTrackedSet.containsKey(OMITTED_ELEMENTS)) {					
					noOfOmittedElements = (Integer) unionTrackedSet.getValue(OMITTED_ELEMENTS);
				}
				String fieldName = USimulationStateReading.getRegionName(fieldRegion, getState());
				// Null when no active region is bound directly inside this union. In that case the
				// second message pattern is used, and it names only the used field.
				String activeFieldName = dumpActiveFieldName(unionRegion, activeFieldRegions);
				String sMessage;
				if (activeFieldName == null) {
					sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[1], new Object[] { fieldName });
				} else {
					sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] { fieldName, activeFieldName });
				}
				// The field is marked before the violation is raised. Later reads of this field
				// region on the path are skipped, whichever union they come through.
				setRegionAsReported(fieldRegion);
				String sCauseMessage = unionTrackedSet.containsKey(CAUSE_MESSAGE) ? 
					(String) unionTrackedSet.getValue(CAUSE_MESSAGE) : getDefaultCauseMessage();
					// The comments collected for this union's tracked set become the violation's
					// path comments, and their element numbers become its important elements.
					ViolationPathComments comments = state.getViolationPathComments(unionTrackedSet);
					CppNonActiveUnionFieldViolation violation = new CppNonActiveUnionFieldViolation(
						getPath(noOfOmittedElements), 
						CppNonActiveUnionFieldRuleEnforcer.this, 
						sMessage, sCauseMessage, 
						comments, comments.keySet());
				// The flow continues after the report, so other fields can still be reported on
				// the same path.
				violateAndContinueFlow(violation);
			}
		}

		/**
		 * Only scalar regions are tested; any other kind of region is never treated as a char
		 * array.
		 */
		private boolean isCharArrayRegion(Region regionField) {
			if (regionField instanceof ScalarRegion) {
				IModelGeneralType type = ((ScalarRegion)regionField).getType();
				return isCharArray(type);
			}
			return false;
		}
		
		/**
		 * Looks up the single tracked set keyed by REPORTED. Before the first report there is no
		 * such set, so nothing counts as reported.
		 */
		private boolean isRegionReported(Region regionField) {
			TrackedSet ts = getState().getFirstTrackedSetContainedKeyValue(REPORTED);
			return ts != null && ts.contains(regionField);
		}
		
		/**
		 * Creates that shared set on first use.
		 */
		private void setRegionAsReported(Region regionField) {
			TrackedSet ts = getState().getOrCreateTrackedSetContainedKeyValue(REPORTED);
			ts.add(regionField);
		}

		/**
		 * Returns the name of the first active region that is directly bound inside the union.
		 * When there is more than one candidate, the set's iteration order decides.
		 */
		private String dumpActiveFieldName(Region unionRegion, Set<Region> activeFieldRegions) {
			PathSimulationState simState = getPath().getSimulationState();
			for (Region region : activeFieldRegions) {
				Set<SubRegionBinding> subRegionBindings = URegion.getSubRegionBinding(region, simState);
				if (subRegionBindings.stream().anyMatch(b-> b.getContainingRegion().equals(unionRegion))) {
					return USimulationStateReading.getRegionName(region, getState());
				}
			}
			return null;
		}

		/**
		 * Walks up the containment chain from the given bindings and records, for every union it
		 * meets, the member that leads down to the start region. visitedBindings stops repeat
		 * visits, so shared or cyclic bindings end the recursion. A union reached through more
		 * than one binding keeps the member from the last put.
		 */
		private void filltUnionRegionToFieldRegionMap(Map<Region, Region> outputMap, Set<SubRegionBinding> subRegionBindings, Set<SubRegionBinding> visitedBindings) {
			PathSimulationState simState = getPath().getSimulationState();
			for (SubRegionBinding binding : subRegionBindings) {
				if (!visitedBindings.add(binding)) {
					continue;
				}
				CompoundRegion<?> containgRegion = binding.getContainingRegion();
				if (URegion.isUnion(containgRegion)) {
					outputMap.put(containgRegion, binding.getRegion());
				}
				
				// For array containers, bindings are looked up through URegion; for other compound
				// regions, through the simulation state. Both feed the next level up.
				final Set<SubRegionBinding> containgRegionBindings = containgRegion instanceof ArrayRegion
					? URegion.getSubRegionBinding((ArrayRegion)containgRegion, simState)
					: simState.getSubRegionBindings(containgRegion);
				
				filltUnionRegionToFieldRegionMap(outputMap, containgRegionBindings, visitedBindings);
			}
		}


		/**
		 * Strips typedefs, volatile, const and atomic from the type and then from its element
		 * type, so both const unsigned char[8] and a typedef of a char array match. Only primitive
		 * element types named char, signed char or unsigned char count.
		 */
		private boolean isCharArray(IModelGeneralType type) {
			IModelGeneralType strippedType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type);
			if (strippedType.isArray()) {
				IModelGeneralType elementType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(strippedType.getElementType());
				String sElementTypeName = elementType.getName();				
				return elementType.isPrimitive() && 
					("char".equals(sElementTypeName) || "signed char".equals(sElementTypeName) || "unsigned char".equals(sElementTypeName)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$				
			}
			return false;
		}
	}

	/**
	 * Walks one control flow element and passes the visitor every non-global, non-this l-value the
	 * element reads. This includes the pointers dereferenced and the indices used on the left side
	 * of a write.
	 */
	private static final class UsageTraverser {
		
		/**
		 * Dispatches on the element kind. Anything other than a call, a single definition, a
		 * return or a throw falls back to its accessed values.
		 */
		public void traverse(IPathElement element, ILValueVisitor visitor) {
			final IControlFlowElement cfe = element.getCfgElement();
			
			if (cfe instanceof IMethodCall) {
				traverse((IMethodCall) cfe, visitor);
			} else if (cfe instanceof ISingleDefinition) {
				traverse((ISingleDefinition) cfe, visitor);
			} else if (cfe instanceof IReturnStatement) {
				traverse((IReturnStatement) cfe, visitor);
			} else if (cfe instanceof IThrowStatement) {
				traverse((IThrowStatement) cfe, visitor);
			} else {
				traverseAccesedValues(cfe, visitor);
			}
		}

		/**
		 * The defined variable is written, not read, so only the pointers and indices used to
		 * reach it are visited. The target object and every parameter are visited as reads.
		 */
		private void traverse(IMethodCall methodCall, ILValueVisitor visitor) {
			final ITyped targetObject = methodCall.getTargetObject();
			final ILValue defVar = methodCall.getDefinedVariable();
			
			if (defVar != null) {
				visitDereferencedAndIndices(defVar, visitor);
			}
			visitUsage(targetObject, visitor);
			
			final ISimpleExpression[] parameters = methodCall.getParameters();
			Arrays.stream(parameters).forEach (parameter -> visitUsage(parameter, visitor));
		}

		/**
		 * The defined variable is handled the same way as the defined variable of a call.
		 */
		private void traverse(ISingleDefinition definition, ILValueVisitor visitor) {
			final ILValue defVar = definition.getDefinedVariable();
			visitDereferencedAndIndices(defVar, visitor);
			IExpression definingExpression = definition.getDefiningExpression();
			// For an address-of definition the operand is not visited, so taking the address of a
			// union member is not reported.
			if (definingExpression instanceof OperatorExpression) {
				Operator operator = ((OperatorExpression)definingExpression).getOperator();
				if(operator == UnaryOperator.ADDRESS) {
					visitDereferencedAndIndices(defVar, visitor);
					return;
				}
			}
			// An l-value on the right side is visited directly; otherwise the definition's
			// accessed values are visited.
			if (definingExpression instanceof ILValue) {
				visitUsage((ILValue) definingExpression, visitor);
			} else {
				final ISimpleExpression[] accessedValues = definition.getAccessedValues();
				Arrays.stream(accessedValues).forEach(value -> visitUsage(value, visitor));
			}
		}

		/**
		 * A return reads its value. A value that is not an l-value, including null, is ignored by
		 * visitUsage.
		 */
		private void traverse(IReturnStatement returnStatement, ILValueVisitor visitor) {
			final ISimpleExpression returnedValue = returnStatement.getReturnedValue();
			visitUsage(returnedValue, visitor);
		}

		/**
		 * A throw reads its thrown value, with the same filtering as a return.
		 */
		private void traverse(IThrowStatement throwStatement, ILValueVisitor visitor) {
			final ISimpleExpression returnedValue = throwStatement.getThrownValue();
			visitUsage(returnedValue, visitor);
		}

		/**
		 * Fallback for any other element kind: every accessed value is treated as a read.
		 */
		private void traverseAccesedValues(IControlFlowElement cfe, ILValueVisitor visitor) {
			final ISimpleExpression[] accessedValues = cfe.getAccessedValues();
			Arrays.stream(accessedValues).forEach(value -> visitUsage(value, visitor));
		}

		/**
		 * Visits what must be read to locate the expression, without reading the expression
		 * itself. Example: for (*p).x, p is a read; for a[i] on a true array, i and the parts that
		 * locate a are reads; if a is a pointer, a itself is also read.
		 */
		private void visitDereferencedAndIndices(ISimpleExpression expression, ILValueVisitor visitor) {
			if(expression instanceof PointerDeref) {
				visitUsage(((PointerDeref)expression).getPointer(), visitor);
			} else if(expression instanceof FieldAccess) {
				ILValue parentVariable = ((FieldAccess)expression).getParent();
				visitDereferencedAndIndices(parentVariable, visitor);
			} else if(expression instanceof ArrayElementAccess) {
				ArrayElementAccess arrayElementAccess = (ArrayElementAccess)expression;
				ILValue array = arrayElementAccess.getArray();
				if(array.getType().isArray()) {
					visitDereferencedAndIndices(array, visitor);
				} else {
					visitUsage(array, visitor);
				}
				final ITyped index = arrayElementAccess.getIndex();
				visitUsage(index, visitor);
			} 
		}
		
		/**
		 * Globals and this are never reported. Nested pointer and index reads are visited before
		 * the value itself.
		 */
		private void visitUsage(ISimpleExpression expression, ILValueVisitor visitor) {
			if (expression instanceof ILValue && 
					!(expression instanceof GlobalVariable) && 
					!(expression instanceof ThisReference)) {
				ILValue value = (ILValue) expression;
				visitDereferencedAndIndices(value, visitor);
				visitor.visit(value);
			}
		}
	}

	/**
	 * Carries the cause message and path comments that the presentation provider shows. The
	 * important elements are the element numbers that carry comments.
	 */
	private class CppNonActiveUnionFieldViolation extends Violation {

		private static final long serialVersionUID = 7085005944587022910L;

		private String _sCauseMessage;
		private ViolationPathComments _importantComments;
		private Set<Integer> _importantElements;
		
		public CppNonActiveUnionFieldViolation(
				FinishedFlowPath path,
				IRuleEnforcer ruleEnforcer,
				String sErrorMessagePattern,
				String sCauseMessage, 
				ViolationPathComments importantComments, 
				Set<Integer> importantElements) {
			super(path, ruleEnforcer, sErrorMessagePattern);
			_sCauseMessage = sCauseMessage;
			_importantComments = importantComments;
			_importantElements = importantElements;
		}
	}
	
	/**
	 * Shows the violation's commented elements as important and returns the cause message stored
	 * with the violation.
	 */
	private class CppNonActiveUnionFieldPresentationProvider extends PredefinedPresentationProvider {

		public CppNonActiveUnionFieldPresentationProvider(CppNonActiveUnionFieldViolation violation) {
			super(violation, 
				  violation._importantElements, 
				  null, null, 
				  violation._importantComments, false, false);
		}
		  
		@Override
		public String getCauseMessage(IViolation violation) {		
			return ((CppNonActiveUnionFieldViolation)violation)._sCauseMessage;
		}
	}

	/**
	 * Adds, for each tracked set, a map from path element pointers to the field names that became
	 * active at those elements.
	 */
	private class CppNonActiveUnionFieldRuleState extends RuleState {

		/**
		 * Keyed by the tracked set's position in the state's tracked set list, not by the set
		 * object itself.
		 */
		private Map<Integer, Map<IFlowPathElementPointer, String>> _commentMapsPerTrackedSetIndex = new HashMap<>();

		public CppNonActiveUnionFieldRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
			super(path, trackedSetFactory);
		}

		/**
		 * Creates and stores an empty map on first request, so asking for a set with no comments
		 * still leaves an entry behind.
		 */
		private Map<IFlowPathElementPointer, String> getCommentsMap(TrackedSet trackedSet) {
			int index = getTrackedSetsArrayList().indexOf(trackedSet);
			Map<IFlowPathElementPointer, String> commentsMap = _commentMapsPerTrackedSetIndex.get(index);
			if (commentsMap == null) { // This is a lazy initialization
				commentsMap = new HashMap<>();
				_commentMapsPerTrackedSetIndex.put(index, commentsMap);
			}
			return commentsMap;
		}
		
		private void putCommentForElPointer(TrackedSet trackedSet, IFlowPathElementPointer pointer, String comment) {
			Map<IFlowPathElementPointer, String> commentsMap = getCommentsMap(trackedSet);
			commentsMap.put(pointer, comment);
		}

		/**
		 * Each pointer becomes its element number, and the field name is formatted into the path
		 * comment message.
		 */
		private ViolationPathComments getViolationPathComments(TrackedSet trackedSet) {
			final ViolationPathComments comments = new ViolationPathComments();
			Map<IFlowPathElementPointer, String> commentsMap = getCommentsMap(trackedSet);
			commentsMap.forEach((elPointer,  regionName) ->
				comments.append(elPointer.getElementNumber(), UFormat.format(Messages.NON_ACTIVE_UNION_FIELD_IS_VIOL_COMMENTS_1, new Object[] {regionName} )));
			return comments;
		}
		
		/**
		 * Copies the outer and inner maps so that comments added to one cloned state do not appear
		 * in the other. The pointers and strings themselves are shared.
		 */
		@Override
		public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
			final CppNonActiveUnionFieldRuleState state = (CppNonActiveUnionFieldRuleState) super.deepClone(clones);

			state._commentMapsPerTrackedSetIndex = new HashMap<>();
			for (Map.Entry<Integer, Map<IFlowPathElementPointer, String>> entry: _commentMapsPerTrackedSetIndex.entrySet()) {
				Map<IFlowPathElementPointer, String> clonedCommentMap = new HashMap<>();
				entry.getValue().forEach((elPointer, sComment) -> clonedCommentMap.put(elPointer, sComment));
				state._commentMapsPerTrackedSetIndex.put(entry.getKey(), clonedCommentMap);
			}
			
			return state;
		}
	}
}
