/*
 * Tracks, along every simulated path, pointers produced by modeled allocation calls and reports
 * when the pointer later handed to a modeled reallocation call no longer holds the value recorded
 * at allocation. The constructor turns the model stream into two matchers, one per model aspect,
 * and the nested violation detector uses both after each simulated method exit. An allocation
 * fills a free tracked set with the region, its value and the path position. A reallocation looks
 * that set up by region and then stops tracking, accepts the call, or reports at the recorded
 * position.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;

public class CppDoNotModifyPtrRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer 
{	
	private final IMethodCallMatcher<ModelMethodDescriptor> _allocatedPtrMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> _reallocatedPtrMatcher;

	protected CppDoNotModifyPtrRuleEnforcer(InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor) 
	{
		super(parameters, descriptor);

		// Both interpreters read the same model stream, each keyed by its aspect id and model tag,
		// so this one builder yields both of the modelers used below.
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(
						new InputStream[]{model}, 
					
						new IModelInterpreter[]{ 
								new SingleAffectedValueInterpreter(ModelAspectId.REALLOCATED_PTR, "realloceted_ptr"),
								new SingleAffectedValueInterpreter(ModelAspectId.ALLOCATED_PTR, "allocated_ptr")
							});
		
		_allocatedPtrMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.ALLOCATED_PTR));
		_reallocatedPtrMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.REALLOCATED_PTR));
	}
	
		
	/**
	 * One detector is created per rule state by createViolationDetector. Its tracking lives in
	 * that state's tracked sets, not in fields of its own.
	 */
	class CppDoNotModifyPtrVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
	{
		/**
		 * Key for the index of the path element where the allocation happened; that index is later
		 * handed over as the location of the report.
		 */
		private static final String PATH_SIZE = "pathSize";

		/**
		 * Key under which the pointer's value at the allocation is stored, to tell whether it was
		 * modified when it is given back.
		 */
		private static final String ALLOCATED_VALUE = "allocatedValue";
		
		
		protected CppDoNotModifyPtrVD(SimulationBasedRuleEnforcer.RuleState ruleState)
		{
			super(ruleState);
		}

		
		@Override
		public void postSimulation(IPathElement element) 
		{
			super.postSimulation(element);
			
			// Only method exits are inspected, so the pointer values read below are the ones after
			// the called function has been simulated.
			if (element instanceof MethodExit)
			{
				final IMethodCall methodCall = ((MethodExit)element).getMethodCall();
				
				UAffectedElement.invokeActionOnAffectedElement(
					_allocatedPtrMatcher, 
					methodCall, 
					getState(), 
					false, 
					new AbstractAffectedElementListener()
					{
						@Override
						public void performAction(ILValue affectedValue, Region region) 
						{
							// Each allocation takes a fresh empty tracked set, so several pointers
							// can be followed on the same path at once.
							final TrackedSet trackedValue = getState().getFirstEmptyTrackedSet();
							// Size minus one is the index of the element just simulated; for a
							// path of 5 elements this stores 4.
							trackedValue.addValue(PATH_SIZE, getPath().getSize() - 1);
							trackedValue.addValue(ALLOCATED_VALUE,
								USimulationStateReading.getRegionValue(getPath().getSimulationState(), region));
							trackedValue.add(region);
						}
					});				
				
				
				UAffectedElement.invokeActionOnAffectedElement(
						_reallocatedPtrMatcher, 
						methodCall, 
						getState(), 
						false, 
						new AbstractAffectedElementListener()
						{
							@Override
							public void performAction(ILValue value, Region region) 
							{
								// A pointer never seen at an allocation has no tracked set, so the
								// reallocation of that pointer is ignored.
								final TrackedSet trackedValue = getState().getFirstContainsTrackedSet(region);
								if (trackedValue == null)
									return;
								
								final Value regionValue = USimulationStateReading.getRegionValue(getPath().getSimulationState(), region);

								// reallocation of a null pointer stops tracking instead of reporting
								if (UConstant.isZero(regionValue))
								{
									trackedValue.clear();
									
									return;
								}

								// the pointer given back unchanged is what the rule asks for
								if (regionValue != null && regionValue.equals(trackedValue.getValue(ALLOCATED_VALUE)))
									return;
								
								
								// Only a pointer whose current value is non-zero and differs from
								// the stored one reaches this point. Its expression is printed for
								// use in the message.
								final String sName = UExpressionDumper.getPresentationForExpression(getPath(), value);
								
								// The report is tied to the path index stored at allocation, and
								// the flow continues, so later calls on the same path are still
								// checked.
								violateAndContinueFlow(
										UFormat.format(
												getDescriptor().getErrorMessagePatterns()[0], 
												new Object[]{sName}),
										(Integer) trackedValue.getValue(PATH_SIZE));	
							}
					});
			}
		}
	}


	@Override
	protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) 
	{
		return new CppDoNotModifyPtrVD(state);
	}

}
