/*
 * Tracks the variables passed to parameters that method models mark as non-negative, starting at
 * the entering of such a call, and reports when the simulated path later proves one of them below
 * zero. The constructor builds two models from the given streams: one that tells which parameters
 * are non-negative, and one with correct-value constraints that can veto tracking. The matcher
 * starts tracking at a qualifying entering, stores the called method and the entering in shared
 * fields, and switches the path builder to enter callees; finalizeEnforce puts back the
 * ALL_METHODS guide. Before later elements, the detector compares each tracked value with zero,
 * reporting values proven negative and dropping those proven non-negative. The presentation
 * provider marks the stored entering with "C" and the path's second-to-last element with "P".
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.ULanguage;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

public class ReverseNegativeParamRuleEnforcer extends ForwardRuleEnforcer
{
	/**
	 * Built from the NONNEGATIVE_PARAMS aspect; its associated descriptor tells, per parameter
	 * index, whether that parameter is affected.
	 */
	private final AbstractMethodMatcher<ModelMethodDescriptor> _nonNegativeParamMatcher;
	/**
	 * Consulted through ULValueConstraint before tracking starts; when any correct-value
	 * constraint of the entering can be broken, nothing is tracked for that call.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _correctValueMatcher;
	/**
	 * Read by the presentation provider to mark the cause with "C"; stays null until the first
	 * tracked entering.
	 */
	private IPathElement _causeElement = null;
	/**
	 * Its name fills the first error message pattern when the detector reports.
	 */
	private IModelMethod _calledMethod = null;

	public ReverseNegativeParamRuleEnforcer(ParameterizableMap parameters, InputStream[] modelStreams,
			IRuleDescriptor descriptor)
	{
		super(parameters, descriptor);
		// Reads the NONNEGATIVE_PARAMS aspect of the model streams under the "non-negative" label.
		IModelInterpreter paramInterpreter = new SimpleModelAspectInterpreter(ModelAspectId.NONNEGATIVE_PARAMS, "non-negative");

		IModelersBuilder<ModelMethodDescriptor> builder =
				UModels.buildModel(modelStreams, new IModelInterpreter[] { paramInterpreter });
		_nonNegativeParamMatcher = builder.getModeler(ModelAspectId.NONNEGATIVE_PARAMS);
		
		//model for correct values
		IModelersBuilder<ModelMethodDescriptor> modelBuilder =
				new CorrectValuesConstraintResolver().getModelersBuilder(modelStreams);
		_correctValueMatcher = new MethodCallMatcher<ModelMethodDescriptor>(modelBuilder.getModeler(ModelAspectId.CORRECT_VALUE_MODEL));

	}

	@Override
	public void finalizeEnforce()
	{
		// Runs after the base finalization and installs ALL_METHODS again, replacing the
		// callee-entering guide that the matcher sets when tracking starts.
		super.finalizeEnforce();
		getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
	}

	public boolean usesSlices()
	{
		return true;
	}

	protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state)
	{
		return new NegativeParamPassMatcher(state);
	}

	protected ViolationDetector createViolationDetector(RuleState state)
	{
		return new NegativeValueDetector(state);
	}

	protected IPresentationProvider createPresentationProvider(IViolation violation)
	{
		return new NegativePresentationProvider(violation.getPath());
	}

	/**
	 * Only a MethodEntering can be a suspicious point: its call needs a parameter array, and its
	 * target must match the non-negative model with a descriptor attached; anything else gives
	 * false.
	 */
	public boolean canBeSuspiciousPointImpl(IPathElement element)
	{
		if(element instanceof MethodEntering)
		{
			MethodEntering entering = (MethodEntering) element;
			IMethodCall methodCall = entering.getMethodCall();

			if(methodCall.getParameters() == null)
				return false;

			IModelMethod calledMethod = methodCall.getTargetMethod();

			if(_nonNegativeParamMatcher.match(calledMethod))
			{
				return _nonNegativeParamMatcher.getAssociatedObject(calledMethod) != null;
			}
		}
		return false;
	}

	private class NegativeParamPassMatcher extends ForwardSuspiciousPointMatcher
	{
		public NegativeParamPassMatcher(RuleState state)
		{
			super(state);
		}

		/**
		 * For an entering of a modeled method whose correct-value constraints cannot be broken,
		 * finds the variable behind each affected argument and starts tracking its region.
		 */
		public void preInitialization(IPathElement element)
		{
			super.preInitialization(element);

			// The method and the cause element are set together by the entering that starts
			// tracking and kept until the next one, so a report names the method of the entering
			// that started the current tracking.
			if(!(element instanceof MethodEntering))
				return;

			MethodEntering entering = (MethodEntering) element;
			IMethodCall methodCall = entering.getMethodCall();
			IModelMethod calledMethod = methodCall.getTargetMethod();
			if(_nonNegativeParamMatcher.match(calledMethod) && !ULValueConstraint.canAnyConstraintBeBroken(_correctValueMatcher, getState(), entering))
			{
				ISimpleExpression[] exprs = methodCall.getParameters();
				// A call without a parameter array has nothing to track.
				if(exprs == null)
					return;

				ModelMethodDescriptor descriptor = _nonNegativeParamMatcher.getAssociatedObject(calledMethod);
				// Index i pairs each argument with the descriptor's parameter in the same
				// position.
				for(int i = 0; i < exprs.length; i++)
				{
					if(descriptor.getParameterDescriptor(i).isAffected())
					{

						ISimpleExpression expr = exprs[i];
						ILValue trackedExpr = null;
						//helps to find the origin of expression
						if(expr instanceof TemporaryVariable)
						{
							// The path built so far is searched backwards for an assignment that
							// defines this temporary from a cast whose first operand is an lvalue;
							// for t = (long) x, x is tracked rather than t. Non-matching
							// assignments are passed over, and with no match nothing is tracked
							// for this argument.
							for(IPathElement prevElement : getPath().backward())
							{
								IControlFlowElement prev = prevElement.getCfgElement();
								if(!(prev instanceof ISimpleAssignment))
									continue;
								ISimpleAssignment definitionCfe = (ISimpleAssignment) prev;
								IExpression definingExpression = definitionCfe.getDefiningExpression();
								if(definitionCfe.getDefinedVariable() == expr
										&& definingExpression instanceof CastOperatorExpression
										&& definingExpression.getValues()[0] instanceof ILValue)
								{

									trackedExpr = (ILValue) definingExpression.getValues()[0];
									break;
								}
							}
						}
						else
						if(expr instanceof ILValue)
						{
							trackedExpr = (ILValue) expr;
						}
						if(trackedExpr != null)
						{
							IModelGeneralType generalType = trackedExpr.getType();
							// An unsigned variable cannot hold a value below zero, so its argument
							// is skipped.
							if(UModelGeneralType.isUnsigned(generalType))
								continue;
							// The detector reads this region's value on later elements and removes
							// it once it is proven non-negative.
							addTracked(USimulationState.getRegionNoListening(getSimulationContext(), trackedExpr));
							_calledMethod = calledMethod;
							_causeElement = element;

							//enter called methods while the parameter is tracked
							getPathBuildingEnvironment().setMethodAnalysisGuide(new IMethodAnalysisGuide()
							{	
								// Paths that skip entering a call stay allowed.
								public boolean allowPathWithoutMethodEntering(FlowPath path,
										MethodCallPathElement methodCallPathElement)
								{
									return true;
								}

								// Each such call reports Integer.MAX_VALUE as its penalty.
								public int getPenalty(FlowPath path,
										MethodCallPathElement methodCallPathElement)
								{
									return Integer.MAX_VALUE;
								}

								// Answering true for every call lets the path continue into
								// callees while tracking lasts; the guide is installed once per
								// tracked argument, each time the same way.
								public boolean enterToMethods(FlowPath path,
										MethodCallPathElement methodCallPathElement)
								{
									return true;
								}
							});
						}
					}
				}
			}

		}
	}

	/**
	 * Before each element, checks every tracked region against zero, using the inequalities graph
	 * of the path's simulation state.
	 */
	private class NegativeValueDetector extends ForwardViolationDetector
	{
		protected NegativeValueDetector(RuleState ruleState)
		{
			super(ruleState);
		}

		public boolean preSimulation(IPathElement element)
		{
			RuleState state = getState();
			PathSimulationState pathSimulationState = state.getSimulationState();
			TrackedSet set = state.getDefaultTrackedSet();
			// Removals are collected and applied after the loop, so the tracked set is not changed
			// while its snapshot is walked.
			Set<Region> regionsToRemove = new HashSet<Region>();
			for(Region region : set.getSnapshotSet())
			{
				Value value = pathSimulationState.getValue(region);

				// A region with no value on this path stays tracked.
				if(value == null)
					continue;

				BigInteger intValue = getConstantValue(value, getSimulationContext());
				// Only non-constant values are compared; a region whose value resolves to a
				// numeric constant is neither reported nor removed here.
				if(intValue == null)
				{
					//report values below 0, stop tracking values known to be non-negative
					IModelGeneralType intType = ULanguage.getInt(getSimulationContext().getLanguageDialect());
					NumericConstant zero = UConstant.getZero(intType);
					// Any other answer, such as LESS_THAN_OR_EQUAL or no known relation, leaves
					// the region tracked and unreported; if the graph holds v >= 0, the answer
					// GREATER_THAN_OR_EQUAL drops the region.
					InequalityOperator operator =
							state.getSimulationState().getInequalitiesGraph().compare(value, zero);
					if(operator == InequalityOperator.LESS_THAN)
					{
						// The region is not removed after a report, so the same region can be
						// reported again on later elements, each time naming the method last
						// stored in _calledMethod.
						violate(
								ReverseNegativeParamRuleEnforcer.this,
								UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
										new Object[] { _calledMethod.getName() }));
					}
					else
					if(operator == InequalityOperator.GREATER_THAN || operator == InequalityOperator.GREATER_THAN_OR_EQUAL)
					{
						regionsToRemove.add(region);
					}
				}
			}
			set.removeAll(regionsToRemove);
			// Returns true whatever was found.
			return true;
		}
	}

	/**
	 * A NumericConstant gives its number; an lvalue gives the number of its simulated value when
	 * that value is a NumericConstant. Any other expression, or an lvalue with a non-constant
	 * value, gives null.
	 */
	private static BigInteger getConstantValue(ISimpleExpression expression, ISimulationContext context)
	{
		if(expression instanceof NumericConstant)
		{
			return (BigInteger) ((NumericConstant) expression).getNumber();
		}
		else if(expression instanceof ILValue)
		{
			Value expressionValue = USimulationState.getValue(context, expression);
			if(expressionValue instanceof NumericConstant)
			{
				return (BigInteger) ((NumericConstant) expressionValue).getNumber();
			}
		}
		return null;
	}

	/**
	 * Marks path elements with one-letter codes: the last element gets no presentation, the
	 * element before it "P", the stored cause "C", and every other element "N".
	 */
	private final class NegativePresentationProvider extends AbstractPresentationProvider
	{
		NegativePresentationProvider(FinishedFlowPath path)
		{
			super(path);
		}

		public ElementPresentation getPresentation(IFlowPathElementPointer pathElement)
		{
			if(!pathElement.hasNext())
				return null;
			
			String sPresentation = "N";

			// For a path e0..e3 with e1 as the cause, e3 gives null, e2 gives "P", e1 gives "C"
			// and e0 gives "N"; when the cause is second-to-last, "P" wins.
			if(pathElement.hasNext() && !pathElement.getNext().hasNext())
				sPresentation = "P";
			else
			if(pathElement.getPathElement().equals(_causeElement))
				sPresentation = "C";

			return new ElementPresentation(sPresentation, "");
		}

		/**
		 * Nothing is computed ahead; each presentation is derived on demand in getPresentation.
		 */
		protected void calculatePresentations0() throws PresentationException
		{
		}
	}
}
