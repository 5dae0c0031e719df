/*
 * Reports calls where tracked (tainted) data reaches an argument of a method matched as dangerous,
 * by following regions through a symbolic path simulation. The constructor builds a Propagation
 * and a propagation-fragments helper from the matcher bundle. The tracked sets come from the
 * additional analyzer passed to setAdditionalAnalyzer, which must be set before the detector
 * handles any method call. The inner detector hooks into the simulation: on method entering it
 * propagates along the call and then checks for dangerous calls, and on a normal method exit it
 * adds the regions of validation calls to the default tracked set, which later excludes them from
 * reports. The region callbacks keep the default set in step with assignments and copies, and
 * reports are deduplicated per suspicious point.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.checker.RegionPropagationComments;
import com.ellelia.flowanalysis.common.core.checker.RegionPropagationCommentsProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRequiringAdditionalAnalyzerRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ReferredRegionsTrackedSet;
import com.ellelia.flowanalysis.common.core.rules.RegionPropagationTraverseAllRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.URuleId;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.CompositeAndRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.ExcludedTypesRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.LanguageTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.language.models.security.Messages;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataMethodDescriptor;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewTaintedDataRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
			implements IRequiringAdditionalAnalyzerRuleEnforcer {
	
	/**
	 * Moves tracked status from one region to another. It is built once in the constructor and
	 * shared by every tracked set created in getTrackedSet.
	 */
	private final Propagation _propagation;
	
	/**
	 * Contains fragments of propagation specified by models.
	 */
	private final TaintedDataPropagationFragments _propagationFragments;

	/**
	 * Contains description of dangerous method calls: when they
	 * are detected, tested regions will be checked whether they are tainted by external user.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _dangerousMethodsMatcher;
	/**
	 * Used both by the fragments helper and by handleValidation, which marks the regions a matched
	 * call affects as validated.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _validationMatcher;
	/**
	 * Assigned only in setAdditionalAnalyzer and null until then. It supplies the list of tracked
	 * sets and runs presentation mode while a violation is built.
	 */
	private CommonTaintedDataRuleEnforcer _commonTaintedDataRuleEnforcer;

	/**
	 * Hashes of violations already reported for the current suspicious point. A second report with
	 * the same message, call and path pointer is dropped until the set is cleared.
	 */
	private Set<Integer> _violationHashCodes = new HashSet<Integer>();
	/**
	 * Read once per rule id from the global properties and passed to every cause and
	 * dangerous-method message helper.
	 */
	private final boolean _bLegacyMessage;
	/**
	 * When true, handleDangerousMethod skips numerical regions and any tracked set whose NUMERICAL
	 * value is Boolean.TRUE.
	 */
	private final boolean _isNumericalDataNotTainted;
	
	public NewTaintedDataRuleEnforcer(TaintedDataMatchersBundle matchersBundle, final ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
		_bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(
				this.getDescriptor().getRuleDescription().getRuleId());
		
		ITypeMatcher<?> taintedTypesMatcher = matchersBundle.getTaintedTypesMatcher();
		// A composite AND holding only the excluded-types matcher, which is built from the
		// tainted-types matcher with the flag true.
		IRegionMatcher targetRegionMatcher = new CompositeAndRegionMatcher(
				new ExcludedTypesRegionMatcher(taintedTypesMatcher, true));
		ITypeMatcher<?> excludedTypesMatcher = matchersBundle.getExcludedTypesMatcher();
		
		_propagation = new Propagation(CommonTaintedDataUtil.EMPTY_LISTENER, targetRegionMatcher, taintedTypesMatcher,  excludedTypesMatcher);

		_dangerousMethodsMatcher = matchersBundle.getDangerousMethodsMatcher();
		_validationMatcher = matchersBundle.getValidationMethodsMatcher();
		
		// FALSE_MATCHER fills the second matcher slot, so no call ever matches it.
		_propagationFragments = new TaintedDataPropagationFragments(_validationMatcher, IMethodCallMatcher.FALSE_MATCHER,
				URuleId.getOriginalRuleId(getDescriptor().getRuleDescription()), true, false);
		// The guide is replaced right after construction, so propagation fragments follow
		// IGNORE_MODELS_MPG.
		_propagationFragments.setPropagationGuide(CommonTaintedDataUtil.IGNORE_MODELS_MPG);
		_isNumericalDataNotTainted = parameters.getBooleanValue("isNumericalDataNotTainted");
	}

	@Override
	public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
		super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
		// Runs after the base class has finished the point, so deduplication covers one suspicious
		// point at a time.
		_violationHashCodes.clear();
	}

	@Override
	protected TrackedSet getTrackedSet(int trackedSetIndex, Set<Region> initialSet, SimulationBasedRuleEnforcer.RuleState state) {
		// The index is ignored, so every tracked set gets the same kind of set and the same
		// _propagation.
		return new ReferredRegionsTrackedSet(initialSet, _propagation, state);
	}

	@Override
	protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
		return new TaintedDataViolationDetector(state);
	}

	@Override
	public IPresentationProvider getPresentationProvider(
			IViolation violation) {
		// The cast relies on the violation being a RegionPropagationViolation, which is the only
		// type tryViolate creates. Any other type would throw ClassCastException.
		final RegionPropagationTraverseAllRuleEnforcer.RegionPropagationViolation propViolation = (RegionPropagationTraverseAllRuleEnforcer.RegionPropagationViolation) violation;
		IPresentationProvider basePresentationProvider = new PredefinedPresentationProvider(
				violation, null, propViolation.getCauseElement());

		// Puts the violation's propagation comments under the tracking heading, on top of a
		// provider that points at the cause element.
		return new RegionPropagationCommentsProvider(propViolation.getRegionPropagationComments(),
				new String[] { Messages.TAINTED_DATA_TRACKING }, basePresentationProvider);
	}

	/**
	 * Reports tainted data reaching dangerous method calls and marks regions passed through validation methods.
	 */
	private class TaintedDataViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		public TaintedDataViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}
		
		@Override
		public boolean preSimulation(IPathElement element) {
			// Forcing transitions is skipped while the default tracked set is empty, because there
			// is no region to carry.
			if (element instanceof MethodEntering && !this.getState().getDefaultTrackedSet().isEmpty()) { //optymalization
				CommonTaintedDataUtil.forceTransitions(((MethodEntering) element).getMethodCall(), this.getState());
			}

			return super.preSimulation(element);
		}

		@Override
		public void postSimulation(IPathElement element) {
			// The base class runs first, so the simulation state already reflects this element
			// when propagation and the checks read it.
			super.postSimulation(element);
			if (element instanceof MethodEntering) {
				MethodEntering methodEntering = (MethodEntering) element;
				IMethodCall call = methodEntering.getMethodCall();
				if (!this.getState().getDefaultTrackedSet().isEmpty()) { //optymalization
					CommonTaintedDataUtil.propagateOnMethodEntering(this.getState(), methodEntering, _propagationFragments, _propagation);
				}
				// The dangerous-call check runs on every entering, even when the default set is
				// empty.
				handleDangerousMethod(call);
			}
			if (element instanceof MethodExit) {
				MethodExit methodExit = (MethodExit) element;
				// A validation call that exits by throwing marks nothing as validated.
				if (!UPathElement.isThrowingException(methodExit)) {
					handleValidation(methodExit.getMethodCall());
				}
			}
		}
		
		@Override
		public void methodModelSimulation(MethodCallPathElement methodCallPathElement) {
			// Parameter fragments from the models are applied only while the default tracked set
			// holds regions.
			if (!this.getState().getDefaultTrackedSet().isEmpty()) { //optymalization
				_propagationFragments.processParametersFragment(methodCallPathElement, this.getState(), this.getState().getDefaultTrackedSet(), _propagation);
			}
		}
		
		/**
		 * Returns true when lValue is temp, or when it is an array-element or field access whose
		 * base chain reaches temp. For example, for tmp.f[i] the array base is tmp.f and its field
		 * parent is tmp, so the result is true. A null lValue gives false.
		 */
		private boolean isConnectedToTemp(final ILValue lValue, final TemporaryVariable temp){
			if(lValue == null){
				return false;
			}
			
			if(lValue.equals(temp)){
				return true;
			}
					
			if (lValue instanceof ArrayElementAccess) {
				ArrayElementAccess access = (ArrayElementAccess) lValue;
				return (isConnectedToTemp(access.getArray(), temp));
			}
			
			else if (lValue instanceof FieldAccess) {
				FieldAccess access = (FieldAccess) lValue;
				return (isConnectedToTemp(access.getParent(), temp));
			}
			
			return false;
		}

		/**
		 * Collects the indices (in trackedSet) of tracked regions the expression is built from,
		 * mapped to the presentation of the corresponding expression.
		 */
		private void collectPossibleViolationRegions(Map<Integer, String> possibleViolationRegionIndices, IExpression expression, IFlowPathElementPointer pointer, TrackedSet trackedSet) {
			// For a call, the target object and each parameter are searched one path element
			// further back, before the call was made.
			if (expression instanceof IMethodCall) {
				IMethodCall call = (IMethodCall) expression;
				collectPossibleViolationRegions(possibleViolationRegionIndices, call.getTargetObject(), pointer.getPrevious(), trackedSet);
				for (ISimpleExpression param : call.getParameters()) {
					collectPossibleViolationRegions(possibleViolationRegionIndices, param, pointer.getPrevious(), trackedSet);
				}
			}
			// Only the first operand of a cast is followed.
			if (expression instanceof CastOperatorExpression) { //cut off cast
				collectPossibleViolationRegions(possibleViolationRegionIndices, ((CastOperatorExpression) expression).getValues()[0], pointer.getPrevious(), trackedSet);
			}
			// A temporary has no region of its own, so the path is walked backwards to the element
			// that defined it.
			if (expression instanceof TemporaryVariable) { //search for definition
				TemporaryVariable tmp = (TemporaryVariable) expression;
				boolean stringBufferType = "java.lang.StringBuffer".equals(tmp.getType().getName()) || "System.Text.StringBuilder".equals(tmp.getType().getName());
				for(; pointer != null; pointer = pointer.getPrevious()){
					IPathElement element = pointer.getPathElement();
					// 1024L: flag of a call that modified the called object
					if (stringBufferType && element instanceof MethodExit && UCfeFlags.testFlag(element.getCfgElement(), 1024L)) {
						IMethodCall call = ((MethodExit) element).getMethodCall();
						for (ISimpleExpression param : call.getParameters()) {
							collectPossibleViolationRegions(possibleViolationRegionIndices, param, pointer.getPrevious(), trackedSet);
						}
					}
					// The first single definition whose defined variable connects to tmp ends the
					// walk, and its defining expression is searched from the element before it.
					if(element.getCfgElement() instanceof ISingleDefinition){
						ISingleDefinition definition = (ISingleDefinition)element.getCfgElement();
						if(this.isConnectedToTemp(definition.getDefinedVariable(), tmp)){
							collectPossibleViolationRegions(possibleViolationRegionIndices, definition.getDefiningExpression(), pointer.getPrevious(), trackedSet);
							break;
						}
					}
				}
			}
			// Other l-values are resolved to a region in the current simulation state. A region is
			// recorded only if the tracked set contains it, keyed by its index, and a later put
			// with the same index overwrites the earlier name.
			if (expression instanceof ILValue && !(expression instanceof TemporaryVariable)) {
				Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), expression);
				if (region != null) {
					if (trackedSet.contains(region)) {
						String sExpression = UExpressionDumper.getPresentationForExpression(getPath(), expression);
						possibleViolationRegionIndices.put(CommonTaintedDataUtil.getRegionNo(trackedSet, region), sExpression);
					}
				}
			}
		}

		private void tryViolate(IMethodCall call, TaintedDataMethodDescriptor dangerousMethodDescriptor, TrackedSet trackedSet, List<TrackedSet> trackedSets, ISimpleExpression expression, Region region, Region target) {
			// A tracked set with no DESCRIPTOR value cannot be reported, so it is skipped.
			Object taintedDescriptor = trackedSet.getValue("DESCRIPTOR");
			if (taintedDescriptor == null) {
				return;
			}
			TaintedDataCategory.ParameterizableTaintedDataCategory category = CommonTaintedDataUtil.getCategory(taintedDescriptor);
			// Nothing is reported when the category is missing or switched off in the rule
			// parameters.
			if (category != null && LanguageTaintedDataModelFactory.isEnabled(getRuleParameters(), category)) {
				// Deliver result
				final String sExpression = UExpressionDumper.getPresentationForExpression(getPath(), expression);
				String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], sExpression, 
						CommonTaintedDataUtil.getCauseMessage(trackedSet, _bLegacyMessage), 
						dangerousMethodDescriptor.getMessage(_bLegacyMessage));

				// The cast unboxes the value, so NO_OF_OMITTED_ELEMENTS is expected whenever
				// DESCRIPTOR is set.
				int noOfOmittedElements = (Integer) trackedSet.getValue("NO_OF_OMITTED_ELEMENTS");
				int trackedSetNo = CommonTaintedDataUtil.getTrackedSetNo(trackedSet, trackedSets);
				// The region itself is used if the set holds it. Otherwise the set holds the
				// reference target, as handleDangerousMethod checked before calling.
				int regionNoInTrackedSet = CommonTaintedDataUtil.getRegionNo(trackedSet, trackedSet.contains(region) ? region : target);

				// The hash is taken on the first-guess message, before any renaming below, so one
				// call and pointer is reported once per message text.
				final int hashCode = Arrays.hashCode(new Object[]{sMessage, call, getPath().getElementPointer(noOfOmittedElements)});	
				if (!_violationHashCodes.add(hashCode)) {
					return;
				}

				try {
					// Presentation mode is scoped to one tracked set and region. The finally block
					// stops it even when building the violation throws.
					_commonTaintedDataRuleEnforcer.startPresentationMode(trackedSetNo, regionNoInTrackedSet);
					
					Map<Integer, String> possibleViolationRegionIndices = new HashMap<Integer, String>();
					collectPossibleViolationRegions(possibleViolationRegionIndices, expression, getPath().getLastElementPointer(), trackedSet);

					RegionPropagationComments comments = _commonTaintedDataRuleEnforcer.getComments(getPath(), possibleViolationRegionIndices);
					// The comments are cut by the same number of omitted elements as the flow
					// path, so both stay aligned.
					comments.cutPath(noOfOmittedElements);
					String regionName = comments.getPointRegionName();
					// When the comments name the region differently, and the name is not empty,
					// the message is rebuilt with that name in place of the dumped expression.
					if (regionName != null && regionName.length() > 0 && !sExpression.equals(regionName)) {
						sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], comments.getPointRegionName(), 
								CommonTaintedDataUtil.getCauseMessage(trackedSet, _bLegacyMessage), 
								dangerousMethodDescriptor.getMessage(_bLegacyMessage));
					}

					// The reported flow path ends at the last element that has a source location.
					FinishedFlowPath finishedFlowPath = new FinishedFlowPath(getFlowPath(getState(), noOfOmittedElements, null, null).cutPathToLastElementWithSourceLocation());
					Violation violation = new RegionPropagationTraverseAllRuleEnforcer.RegionPropagationViolation(finishedFlowPath,
							NewTaintedDataRuleEnforcer.this, sMessage, finishedFlowPath.getFlowPath().getFirstElementPointer(), comments);
					this.addViolation(violation);
				} finally {
					_commonTaintedDataRuleEnforcer.stopPresentationMode();
				}
			}
		}
		
		private void handleDangerousMethod(IMethodCall call) {
			List<TrackedSet> trackedSets = _commonTaintedDataRuleEnforcer.getTrackedSets();
			// The method returns early when the list holds exactly one tracked set, skipping the
			// matcher lookup.
			if(trackedSets.size() == 1){ //optymalization
				return;
			}
			PathSimulationState state = this.getPath().getSimulationState();
			//dangerous method test
			ModelMethodDescriptor descriptor = _dangerousMethodsMatcher.getAssociatedObject(call, call.getTargetMethod(), this.getPath().getSimulationState());
			// A matched descriptor that is not a TaintedDataMethodDescriptor carries no
			// dangerous-method message, so the call is ignored.
			if (!(descriptor instanceof TaintedDataMethodDescriptor)) {
				return;
			}
			TaintedDataMethodDescriptor dangerousMethodDescriptor = (TaintedDataMethodDescriptor) descriptor;
			List<ISimpleExpression> dangerousExpressions = UAffectedElement.getAffectedElements(descriptor, call, this.getState());
			for (ISimpleExpression expression : dangerousExpressions) {
				Region region = UAffectedElement.getRegion(expression, this.getState());
				if (region == null) {
					continue;
				}
				// Both the region and the region it references are checked. This catches data
				// reached through a reference, for example an argument that points to a tainted
				// object.
				Region target = USimulationStateReading.getReferenceTarget(this.getPath().getSimulationState(), region);
				
				if(this.getState().getDefaultTrackedSet().contains(region) || this.getState().getDefaultTrackedSet().contains(target)){
					continue; //region is in the default tracked set (validated data), skip it
				}
				if(_isNumericalDataNotTainted && CommonTaintedDataUtil.isNumerical(region, expression, state)){
					continue; //if _isNumericalDataNotTainted is switched on, do not track numerical data
				}
				
				// Every tracked set that contains the region or its target is tried, so one
				// argument can give several reports when their messages differ.
				for(TrackedSet trackedSet: trackedSets){
					if(_isNumericalDataNotTainted && (trackedSet.getValue("NUMERICAL") == Boolean.TRUE)){
						continue; //this tracked set tracks numerical data, skip it
					}
					
					if(trackedSet.contains(region) || trackedSet.contains(target)){
						this.tryViolate(call, dangerousMethodDescriptor, trackedSet, trackedSets, expression, region, target);
					}
				}
			}
			
		}
		
		private void handleValidation(IMethodCall call) {
			List<TrackedSet> trackedSets = _commonTaintedDataRuleEnforcer.getTrackedSets();
			// This is the same single-tracked-set early return as in handleDangerousMethod.
			if (trackedSets.size() == 1) { //optymalization
				return;
			}

			ModelMethodDescriptor descriptor = _validationMatcher.getAssociatedObject(call,	call.getTargetMethod(), this.getPath().getSimulationState());
			if(descriptor != null){
				// Regions added here are skipped by the default-set check in
				// handleDangerousMethod.
				for (Region region : UAffectedElement.getAffectedElementsRegions(descriptor, call, this.getState())) {
					getState().getDefaultTrackedSet().add(region);
				}
			}
		}
		
		@Override
		public void regionAssignment(Region region, Value value, RegionAssignmentInfo info) {
			// An assignment with no known value changes nothing. Otherwise it is handled like a
			// known value.
			if (value == null || this.getState().getDefaultTrackedSet().isEmpty()) {
				return;
			}
			regionValueKnown(region, value);
		}
		
		@Override
		public void regionCopy(Region source, Region target) {
			if (this.getState().getDefaultTrackedSet().isEmpty()) {
				return;
			}
			final TrackedSet trackedSet = this.getState().getDefaultTrackedSet();
			// Copying a tracked source carries its status to the target. Copying an untracked
			// source removes the target, so an overwritten region loses its old status.
			if (trackedSet.contains(source)) {
				_propagation.propagateForward(source, target, getState(), trackedSet, Propagation.NON_MODELED_PROPAGATION);
			} else {
				trackedSet.remove(target);
			}
		}

		/**
		 * When a tracked target exists, its status moves to the region. When there is no target
		 * and the region is scalar, the region is removed only if bRemove is set.
		 */
		private void propagateOrRemoveRegion(Region region, Region target, boolean bRemove) {
			if (this.getState().getDefaultTrackedSet().isEmpty()) {
				return;
			}
			if (target != null) {
				final TrackedSet trackedSet = getState().getDefaultTrackedSet();
				if (trackedSet.contains(target)) {
					_propagation.propagateForward(target, region, this.getState(), trackedSet, Propagation.NON_MODELED_PROPAGATION);
				}
			} else if (region instanceof ScalarRegion) {
				if (bRemove) {
					regionRemoval(region);
				}
			}
		}

		@Override
		public void regionValueKnown(Region region, Value value) {
			if (this.getState().getDefaultTrackedSet().isEmpty()) {
				return;
			}
			// Only a Constant value clears a scalar region with no reference target.
			boolean bRemove = value instanceof Constant;
			// Every region referring to the value is tried, and then the value's own reference
			// target.
			for (Region target : this.getState().getSimulationState().getReferringRegions(value)) {
				propagateOrRemoveRegion(region, target, bRemove);
			}
			Region target = this.getState().getSimulationState().getReferenceTarget(value);
			propagateOrRemoveRegion(region, target, bRemove);
		}
		
		@Override
		public void formulaFactFound(Region lhsRegion, Formula formula) {
			if (this.getState().getDefaultTrackedSet().isEmpty()) {
				return;
			}
			// The facts in the formula decide how tracked status spreads from the left-hand
			// region.
			_propagation.propagate(formula, lhsRegion, this.getState());
		}
		
	}

	@Override
	public void setAdditionalAnalyzer(IRuleEnforcer additionalAnalyzer) {
		// The cast requires the analyzer to be a CommonTaintedDataRuleEnforcer; any other type
		// throws ClassCastException.
		_commonTaintedDataRuleEnforcer = (CommonTaintedDataRuleEnforcer)additionalAnalyzer;
	}

}
