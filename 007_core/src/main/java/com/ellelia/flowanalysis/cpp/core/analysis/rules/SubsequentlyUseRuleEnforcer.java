/*
 * Reports uses of objects that were passed to a modeled function parameter earlier on the same
 * flow path. The detector walks every path from a method leader alongside the symbolic simulation.
 * When a call matching the function-parameter model exits, the argument's region is recorded in a
 * tracked set of the shared rule state. Later reads of that region, of its sub-regions, or of
 * regions referring to it produce a violation, unless the value's type is a safe type.
 * Assignment-model calls, copy or move constructors, destructors and region writes end the
 * tracking. Optionally, by-reference parameters still holding a tracked value are reported when
 * the path ends.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.ValueOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.TypeRange;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Enforces to not subsequently use potentially moved objects.
 */
public class SubsequentlyUseRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer 
{
	/**
	 * Built from the "function_param" model aspect; at the exit of a matching call, the regions
	 * its arguments refer to start being tracked.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _functionParameterMatcher;
	/**
	 * Built from the "assignment" model aspect; a matching call raises the nesting counter at
	 * entry, and at exit it lowers the counter and stops tracking the assigned region.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _assignmentMatcher;
	/**
	 * Matches the types listed in the "safeTypes" parameter; accesses typed with them are never
	 * reported, and by-reference parameters of such types are not watched.
	 */
	private final ITypeMatcher<Object> _safeTypeMatcher;
	/**
	 * When true, arguments sharing a value with a by-reference parameter of the analysed method
	 * are also tracked and reported at the end of the path with the second message pattern.
	 */
	private final boolean _bReportOnByRefMethodArgsInDangerousState;

	/**
	 * Set on a tracked set once its use is reported, so getAffectedTrackedSet skips it and
	 * clearRegion leaves it untouched.
	 */
	private static final String _REPORTED = "reported"; //$NON-NLS-1$
	/**
	 * Number of path elements preceding the call that started tracking; it is handed to
	 * violateAndContinueFlow when reporting.
	 */
	private static final String _OMITTED_ELEMENTS = "omittedElements"; //$NON-NLS-1$
	/**
	 * Key added with an empty value to mark parameter-tracking sets, which are kept apart from
	 * ordinary use tracking.
	 */
	private static final String _AFFECTED_PARAM_REGION = "affectedParameterRegion"; //$NON-NLS-1$
	/**
	 * Path element at which a parameter-tracking set was created; the presentation marks it with
	 * "C".
	 */
	private static final String _CAUSE_ELEMENT = "causeElement"; //$NON-NLS-1$
	/**
	 * Argument expression of a parameter-tracking set, printed in the end-of-path message.
	 */
	private static final String _PARAMETER_ILVALUE = "paramILvalue"; //$NON-NLS-1$
	/**
	 * @param model model XML stream.
	 * @param parameters provided rule parameters.
	 * @param descriptor rule descriptor.
	 */
	protected SubsequentlyUseRuleEnforcer(InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor) 
	{
		super(parameters, descriptor);
		
		// Each interpreter binds a model aspect to the element name it reads from the model
		// stream.
		IModelInterpreter[] modelInterpreters = new IModelInterpreter[] {
		new SimpleModelAspectInterpreter(ModelAspectId.FUNCTION_PARAMETER, "function_param"), //$NON-NLS-1$
		new SimpleModelAspectInterpreter(ModelAspectId.ASSIGNMENT, "assignment") //$NON-NLS-1$
		};

		// A single builder over the one stream yields a separate modeler for each aspect.
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] {model}, modelInterpreters);
		
		_functionParameterMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.FUNCTION_PARAMETER));
		_assignmentMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.ASSIGNMENT));
		_safeTypeMatcher = createSafeTypesMatcher(parameters);
		_bReportOnByRefMethodArgsInDangerousState = parameters.getBooleanValue("reportWhenFunctionArgPassedByRefIsInMovedFromState"); //$NON-NLS-1$
    }
	
	@Override
	protected ViolationDetector createViolationDetector(RuleState state) 
	{
		return new SubsequenlyForwardUseViolationDetector(state);
	}

	@Override
	protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) 
	{
		return new SubsequentlyForwardUseRuleState(startingPath, trackedSetFactory);
	}

	/**
	 * Collects the "type" property of every listed element as a key with a null description;
	 * duplicates collapse, and the LinkedHashMap keeps the listed order.
	 */
	public ITypeMatcher<Object> createSafeTypesMatcher(ParameterizableMap params)
    {
		Map<String, String> typeDescriptionMap = new LinkedHashMap<String, String>();
        List<IElementInfo> safeTypes = params.getListValue("safeTypes");
        for (IElementInfo element : safeTypes)
        {
        	typeDescriptionMap.put(element.getProperty("type").getValue(), null);
        }
        
        return (ITypeMatcher) new TypeRange(typeDescriptionMap, true);
    }
	
	/**
	 * Anchored at the first element of the path, with 'P' as its kind; it also carries the element
	 * that caused the parameter tracking, for presentation.
	 */
	private class SubsequenlyForwardUseViolation extends Violation
	{
		private static final long serialVersionUID = 6277415606176255943L;
		private IPathElement _causeElement;
		public SubsequenlyForwardUseViolation(FinishedFlowPath path, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern, IPathElement causeElement)
		{
			super(path, path.getFlowPath().getFirstElementPointer(), ruleEnforcer, sErrorMessagePattern, 'P');
			_causeElement = causeElement;
		}
	}
	
	/**
	 * Marks the cause element with "C", the last element with "!", and leaves every other element
	 * to the default presentation.
	 */
	private class SubsequenlyForwardUsePresentationProvider extends PredefinedPresentationProvider
	{
		private SubsequenlyForwardUseViolation _violation;
		
		protected SubsequenlyForwardUsePresentationProvider(SubsequenlyForwardUseViolation violation)
		{
			 super(violation, null, null, null, null, true, false);
			 _violation = violation;
		}

		@Override
		protected boolean lastElementShouldBeSetAsPoint() 
		{
			// The last element is not used as the point; getPointMessage describes the point as
			// the path start instead.
			return false;
		}
		
		@Override
		public ElementPresentation getPresentation(IFlowPathElementPointer pathElementPtr) 
		{
			IPathElement pathElement = pathElementPtr.getPathElement();
			// The cause is tested first, so a cause element that is also last is shown as "C".
			if (_violation._causeElement.equals(pathElement))
				return new ElementPresentation("C", ""); //$NON-NLS-1$ //$NON-NLS-2$
			else if (isLastElement(pathElementPtr))
				return new ElementPresentation("!", ""); //$NON-NLS-1$ //$NON-NLS-2$
			else
				return super.getPresentation(pathElementPtr);
		}
		
		public String getPointMessage(IViolation violation) 
		{
			return Messages.PathStart_POINT;
		}
	}
	
	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) 
	{
		if (violation instanceof SubsequenlyForwardUseViolation)
		{
			return new SubsequenlyForwardUsePresentationProvider((SubsequenlyForwardUseViolation)violation);
		}
		return super.getPresentationProvider(violation);
	}

	//violation detector for methods leaders
	private class SubsequenlyForwardUseViolationDetector extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.TraverseAllPathsBeginWithMethodLeaderViolationDetector
	{

		public SubsequenlyForwardUseViolationDetector(RuleState state)
		{
			super(state);
		}

		@Override
		public boolean preSimulation(IPathElement element)
		{
			// At method exits, at the entry of an assignment-model call, and anywhere inside such
			// a call (counter above zero), nothing is cleared or checked, so accesses within an
			// assignment body are never reported.
			if (element instanceof MethodExit || isAssignmentMatch(element) || ((SubsequentlyForwardUseRuleState) getState())._insideAssignmentOperatorLevel > 0)
				return super.preSimulation(element);

			if (element instanceof MethodEntering)
			{
				IMethodCall call = ((MethodEntering)element).getMethodCall();
				// A copy or move constructor or a destructor re-creates or ends the target object,
				// so any tracked set containing the target's region is dropped.
				if (UFlags.isConstructorCopyMove(call.getTargetMethod().getFlags())
						|| UFlags.isDestructor(call.getTargetMethod().getFlags()))
				{
					Region targetRegion = USimulationStateReading.getRegion((AbstractSimulationState) getPath().getSimulationState(), (IExpression) call.getTargetObject());
					getState().clearAllTrackedSetsIfContains(targetRegion);
				}
			}

			// element flag bit 39 marks a single definition whose target region is cleared
			if (UCfeFlags.testFlag(element.getCfgElement(), UCfeFlags.VACUOUS_DESTRUCTOR))
			{
				IExpression expression = ((ISingleDefinition) element).getDefiningExpression();
				// For a dereference, the region is taken from the pointer expression itself.
				if (expression instanceof PointerDeref)
				{
					expression = ((PointerDeref) expression).getPointer();
				}
				Region targetRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), expression);
				getState().clearAllTrackedSetsIfContains(targetRegion);

			}

			// Accesses are checked before super simulates this element, so they are judged against
			// the state that held before its effects.
			checkExpressionsForViolation(element.getCfgElement().getAccessedValues());
			return super.preSimulation(element);
		}

		@Override
		public void postSimulation(IPathElement element)
		{
			// Super runs first so that region lookups below see the state after this element.
			super.postSimulation(element);
			SubsequentlyForwardUseRuleState ruleState = (SubsequentlyForwardUseRuleState) getState();
			if (element instanceof ISingleDefinition) {
				ISingleDefinition singleDef = (ISingleDefinition) element;
				IExpression expression = singleDef.getDefiningExpression();
				// For a definition that is not an operator expression, tracked sets in which some
				// region references the newly defined variable's region are cleared.
				if (!(expression instanceof ValueOperatorExpression)) {
					ILValue defVar = singleDef.getDefinedVariable();
					Region defVarRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), defVar);
					clearAllTrackedSetsContainsRefTargetRegion(defVarRegion);
				}
			}
			if (element instanceof MethodExit)
			{
				MethodExit methodExit = (MethodExit) element;
				// The function-parameter listener runs before the assignment listener at the same
				// call exit.
				UAffectedElement.invokeActionOnAffectedElement(
						_functionParameterMatcher, methodExit.getMethodCall(),
						ruleState,	false, new FunctionParamAffectedElementListener(ruleState));
				UAffectedElement.invokeActionOnAffectedElement(
						_assignmentMatcher, methodExit.getMethodCall(),
						ruleState,	false, new AssignmentAffectedElementListener(ruleState));
			} else if (isAssignmentMatch(element)) {
				// The counter is raised only after preSimulation of this entry has already passed,
				// and the assignment listener lowers it again at the matching exit.
				ruleState._insideAssignmentOperatorLevel++;
			}
			// At an element with no successors the path ends, so every pending parameter-tracking
			// set is reported.
			if (!existNextFlowElement(element))
				violateDangerousParametersPassedByRef();
		}
		
		private void clearAllTrackedSetsContainsRefTargetRegion(Region region)
		{
			for(TrackedSet trackedSet : getState().getTrackedSetsArrayList())
				if (trackedSetContainsRefTargetRegion(trackedSet, region))
					trackedSet.clear();
 		}
		
		/**
		 * True when any tracked region has a reference target equal to the given region; regions
		 * without a target are ignored.
		 */
		private boolean trackedSetContainsRefTargetRegion(TrackedSet trackedSet, Region region)
		{
			for (Region reg : trackedSet)
			{
				Region refTargetRegion = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), reg);
				if (refTargetRegion != null)
					if (refTargetRegion.equals(region))
						return true;
			}
			return false;
		}
		
		/**
		 * Reports one violation per tracked set that holds the parameter marker, using the second
		 * message pattern, the stored argument and the stored cause element.
		 */
		private void violateDangerousParametersPassedByRef()
		{
			List<TrackedSet> trackedSets = getState().getAllTrackedSetsContainedKeyValue(_AFFECTED_PARAM_REGION);
			for (TrackedSet ts : trackedSets)
			{
				  ILValue parameter = (ILValue) ts.getValue(_PARAMETER_ILVALUE);
				  String sParameter = UExpressionDumper.getPresentationForExpression(getPath(), parameter);
				  String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[1], sParameter);
				  SubsequenlyForwardUseViolation viol = new SubsequenlyForwardUseViolation(new FinishedFlowPath(getPath()), SubsequentlyUseRuleEnforcer.this, sMessage, (IPathElement) ts.getValue(_CAUSE_ELEMENT));
				  addViolation(viol);
			}

		}
		
		private boolean existNextFlowElement(IPathElement element)
		{
			return element.getCfgElement().getPossibleNextFlowElements().length > 0;
		}
		
		/**
		 * Only method entries can match, and only when their call fits the assignment model.
		 */
		private boolean isAssignmentMatch(IPathElement element)
		{
			if (!(element instanceof MethodEntering))
				return false;
			IMethodCall call = ((MethodEntering) element).getMethodCall();
			return _assignmentMatcher.match(call, call.getTargetMethod());
		}
		
		/**
		 * Collects the expression's region followed by its chain of reference targets until none
		 * remains. For a reference r bound to x this yields r's region, then x's region.
		 */
		private Set<Region> getRegionsForAffectedElement(ISimpleExpression element)
		{
			Region region = UAffectedElement.getRegion(element, getState());
			Set<Region> result = new LinkedHashSet<Region>();
			getRegionsForAffectedElement(region, result);
			return result;
		}
		
		private void getRegionsForAffectedElement(Region region, Set<Region> regions)
		{
			if (region != null)
			{
				regions.add(region);
				getRegionsForAffectedElement(USimulationStateReading.getReferenceTarget(getState().getSimulationState(), region), regions);
			}
		}
		
		/**
		 * For every region in the chain, regions referring to it are tried first and then the
		 * region itself. Since reported sets are skipped, each tracked set yields at most one
		 * report.
		 */
		private void checkExpressionsForViolation(ISimpleExpression[] expressions)
		{
			for (ISimpleExpression simpleExpression : expressions)
			{
				for (Region affectedRegion : getRegionsForAffectedElement(simpleExpression))
				{
					for (Region referringRegion : USimulationStateReading.getReferringRegions(getState().getSimulationState(), affectedRegion))
						tryViolate(referringRegion, simpleExpression);
					tryViolate(affectedRegion, simpleExpression);
				}
			}
		}
		
		/**
		 * Formats the first message pattern with the expression's text, reports from the offset
		 * recorded in the set, then marks the set as reported so it is never reported again.
		 */
		private void violate(ISimpleExpression expression, TrackedSet trackedSet)
		{
			String sExpressionPresentation = UExpressionDumper.getPresentationForExpression(getPath(), expression);
			String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], sExpressionPresentation);
			int omittedElements = (Integer) trackedSet.getValue(_OMITTED_ELEMENTS);
			violateAndContinueFlow(sMessage, omittedElements);
			trackedSet.addValue(_REPORTED, true);
		}
		
		/**
		 * Safe-type expressions return before any lookup; the type used is the innermost element
		 * type from getIModelType.
		 */
		private void tryViolate(Region region, ISimpleExpression expression)
		{
			if (expression instanceof ITyped)
			{
				if ( _safeTypeMatcher.match(getIModelType((ITyped) expression)))
					return; 
			}
			
			TrackedSet affectedTrackedSet = getAffectedTrackedSet(region);
			if (affectedTrackedSet != null)
			{
				violate(expression, affectedTrackedSet);
				// Once a use is reported, parameter-tracking sets covering the same region are
				// cleared, so the end of the path does not report the same object a second time.
				clearAffectedParamRegions(region);
			}
		}
		
		/**
		 * Returns the first ordinary, not yet reported set covering the region, or null when none
		 * does.
		 */
		private TrackedSet getAffectedTrackedSet(Region affectedRegion)
		{
			for (TrackedSet trackedSet : getState().getTrackedSetsArrayList())
				if (!trackedSet.containsKey(_REPORTED) && !trackedSet.containsKey(_AFFECTED_PARAM_REGION) && isAffectedTrackedSet(trackedSet, affectedRegion))
						return trackedSet;
			return null;
		}
		
		/**
		 * A region is affected when the set contains it directly or when it is a sub-region, at
		 * any depth, of a tracked structure; for example, a field of a tracked struct counts as
		 * affected.
		 */
		private boolean isAffectedTrackedSet(TrackedSet trackedSet, Region affectedRegion)
		{
			if (trackedSet.contains(affectedRegion))
				return true;
			for (Region region : trackedSet)
				if (region instanceof StructureRegion && isSubRegionsContainsAffectedRegion((StructureRegion) region, affectedRegion))
					return true;
			return false;
		}
		
		private void clearAffectedParamRegions(Region region)
		{
			for (TrackedSet trackedSet : getState().getAllTrackedSetsContainedKeyValue(_AFFECTED_PARAM_REGION))
			{
				if (isAffectedTrackedSet(trackedSet, region))
					trackedSet.clear();
			}
		}
		
		private boolean isSubRegionsContainsAffectedRegion(StructureRegion structureRegion, Region affectedRegion)
		{
			for (Region subRegion : structureRegion.getSubRegions())
			{
				if (subRegion.equals(affectedRegion))
					return true;
				else if (subRegion instanceof StructureRegion)
				{
					if (isSubRegionsContainsAffectedRegion((StructureRegion) subRegion, affectedRegion))
						return true;
				}
			}
			return false;
		}
		
		/**
		 * Unreported sets that contain the region lose both their regions and their values;
		 * reported sets are left untouched.
		 */
		private void clearRegion(Region region)
		{
			for (TrackedSet ts : getState().getTrackedSetsArrayList())
			{
				if (ts.getValue(_REPORTED) == null)
					if (ts.clearIfContains(region))
						ts.clearValues();
			}
		}
		
		/**
		 * Writing a value into a region ends its tracking, along with that of every region
		 * referring to it.
		 */
		@Override
		public void regionAssignment(Region region, Value value, RegionAssignmentInfo info)
		{
			super.regionAssignment(region, value, info);
			clearRegion(region);
			for (Region referringRegion :  USimulationStateReading.getReferringRegions(getState().getSimulationState(), region))
				clearRegion(referringRegion);
		}
		
		/**
		 * Copying into a region is handled in the same way as an assignment to it.
		 */
		@Override
		public void regionCopy(Region source, Region region)
		{
			super.regionCopy(source,  region);
			clearRegion(region);
			for (Region referringRegion : USimulationStateReading.getReferringRegions(getState().getSimulationState(), region))
				clearRegion(referringRegion);
		}
		
		private class FunctionParamAffectedElementListener extends AbstractAffectedElementListener
		{
			private SubsequentlyForwardUseRuleState _ruleState;
			
			public FunctionParamAffectedElementListener(SubsequentlyForwardUseRuleState ruleState)
			{
				_ruleState = ruleState;
			}
			
			@Override
			public void performAction(ILValue value, Region region)
			{
				// Only scalar argument regions are handled; the tracked region is the one they
				// reference when it can be resolved, otherwise the scalar itself.
				if (region instanceof ScalarRegion)
				{
					Region affectedRegion = USimulationState.getReferenceTargetIfCan((ScalarRegion) region, getSimulationContext());
					// If the region is already tracked, passing it again counts as a use and may
					// be reported; otherwise a free set starts tracking it.
					TrackedSet trackedSet = _ruleState.getFirstContainsTrackedSet(affectedRegion);
					if (trackedSet == null)
					{
						trackedSet = getState().getFirstEmptyTrackedSet();
						trackedSet.add(affectedRegion);
						// The offset is the path size minus one; for example, a path of 5 elements
						// stores 4.
						trackedSet.addValue(_OMITTED_ELEMENTS, getPath().getSize() - 1);
					}
					else
						tryViolate(affectedRegion, value);

					// Parameter tracking receives the scalar argument region, not its resolved
					// target.
					if (_bReportOnByRefMethodArgsInDangerousState) {
						trackParameterRegionsOfByRefType(value, region);
					}
				}
			}

			/**
			 * An argument whose simulated value equals that of a by-reference parameter region is
			 * taken to denote the same object. Each match opens its own parameter-tracking set,
			 * with the current last path element as its cause.
			 */
			private void trackParameterRegionsOfByRefType(ILValue value, Region affectedRegion)
			{
				Value affectedRegValue = USimulationStateReading.getRegionValue(getPath().getSimulationState(), affectedRegion);
				if (affectedRegValue == null)
					return;
				List<Region> parameterRegions = getParameterRegionsOfByRefType();
				for (Region region : parameterRegions)
				{
					Value paramRegValue = USimulationStateReading.getRegionValue(getPath().getSimulationState(), region);
					if (paramRegValue != null && paramRegValue.equals(affectedRegValue))
					{
						TrackedSet trackedSet = getState().getFirstEmptyTrackedSet();
						trackedSet.add(affectedRegion);
						trackedSet.addEmptyValue(_AFFECTED_PARAM_REGION);
						trackedSet.addValue(_PARAMETER_ILVALUE, value);
						trackedSet.addValue(_CAUSE_ELEMENT, getPath().getLastPathElement());
					}
				}
			}
			
			/**
			 * Parameters are read from the scope that the path starts with; a path starting any
			 * other way yields an empty list.
			 */
			private List<Region> getParameterRegionsOfByRefType()
			{
				FlowPath path = getPath();
				PathSimulationState simState = path.getSimulationState();
				IPathElement firstPathElement = path.getFirstPathElement();
				if (!(firstPathElement instanceof IScopeStart))
					return Collections.emptyList();
				IScopeStart scopeStart = (IScopeStart) firstPathElement;
				IScopedVariable[] variables = scopeStart.getScope().getMembers();
				List<Region> results = new ArrayList<Region>();
				for (IScopedVariable scopedVar : variables)
				{
					if (scopedVar instanceof Parameter)
					{
						Parameter parameter = (Parameter) scopedVar;
						// skip parameters carrying any of these flag bits
						if ((parameter.getFlags() & 0x90000000000000L) != 0)
							continue;
						IModelGeneralType genType = parameter.getType();
						IModelType simpleType = getSimpleTypeFromByRefType(genType);
						// Only by-reference parameters whose referenced type is not a safe type
						// are kept, and only when their region is known.
						if (!_safeTypeMatcher.match(simpleType) && genType.isByRef())
						{
							Region region = USimulationStateReading.getRegion(simState, parameter);
							if (region != null)
								results.add(region);
						}
					}
				}
				return  results;
			}
			
			/**
			 * Yields the simple type of the referenced element for a by-reference type, and null
			 * for any other type.
			 */
			private IModelType getSimpleTypeFromByRefType(IModelGeneralType generalType)
			{
				if (generalType.isByRef())
				{
					IModelGeneralType elType = generalType.getElementType();
					return elType.getSimpleType();
				}
				return null;
			}
		}
		
		private class AssignmentAffectedElementListener extends AbstractAffectedElementListener
		{
			private SubsequentlyForwardUseRuleState _ruleState;

			public AssignmentAffectedElementListener(SubsequentlyForwardUseRuleState ruleState)
			{
				_ruleState = ruleState;
			}
			@Override
			public void performAction(ILValue value, Region region)
			{
				_ruleState._insideAssignmentOperatorLevel--;
				// The assigned region stops being tracked, and for a scalar its reference target
				// as well, since both now hold new content.
				clearTrackedSetIfContainsRegion(region);

				if ((region instanceof ScalarRegion))
				{
					Region referenceRegion = USimulationStateReading.getReferenceTarget(getState().getSimulationState(), region);
					clearTrackedSetIfContainsRegion(referenceRegion);
				}

			}
			/**
			 * A null region, such as a scalar without a reference target, is ignored.
			 */
			private void clearTrackedSetIfContainsRegion(Region region) {
				if (region == null)
					return;
				for (TrackedSet ts : _ruleState.getTrackedSetsArrayList())
				{
					if (ts.clearIfContains(region))
						ts.clearValues();
				}
			}
		}
	}
	
	/**
	 * Simple types are returned directly; otherwise element types are followed to the innermost
	 * one, so a reference to a pointer to T yields T. An expression without a type yields null.
	 */
	private IModelType getIModelType(ITyped typed)
	{
		IModelGeneralType generalType = typed.getType();
		if (generalType != null)
		{
			if (generalType.isSimple())
				return generalType.getSimpleType();
			
			while(generalType.getElementType() != null)
			{
				generalType = generalType.getElementType();
			}
			
			return generalType.getSimpleType();
		}
		return null;
	}
	
	//rule state class
	private class SubsequentlyForwardUseRuleState extends RuleState
	{
		 /**
		  * Nesting depth of assignment-model calls on the current path, raised at their entry and
		  * lowered at their exit; while it is above zero, preSimulation skips all checks.
		  */
		 private int _insideAssignmentOperatorLevel = 0;
		 
		 public SubsequentlyForwardUseRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory)
		 {
			 super(path, trackedSetFactory);
		 }

	}
}
