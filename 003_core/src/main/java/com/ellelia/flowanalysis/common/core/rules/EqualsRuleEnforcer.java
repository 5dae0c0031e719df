package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.NotifyCancelledPathsPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.SimpleRhsProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.checker.rule.EqualsRule;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Simulates an equals implementation with a fixed argument and reports only if no path returned
 * the expected value, an undetermined value, or was cancelled.
 */
public abstract class EqualsRuleEnforcer extends ForwardRuleEnforcer 
{
	/*
	 * This field indicates whether any analyzed path returned the expected value
	 * (or a value that could not be determined), or any path was cancelled.
	 */
	private boolean _bWasAnyPathOk = false;
	/*
	 * Value that equals should return when called with the argument given by
	 * getParameterExpression.
	 */
	private final boolean _bExpectedReturn;
	/*
	 * Listener for path builder, used to maintain the optimistic approach of the analysis
	 * - path builder reports if any part of the path had been canceled this way we are able
	 * to decide if violation should be reported or not.
	 */
	private final NotifyCancelledPathsPathBuilderListener _pathBuilderListener;
	/*
	 * Store violations here instead of reporting them immediately it is necessary for optimistic
	 * approach to detecting violations. Not reporting of violation immediately effects in situation
	 * that it was ever found a path that may be OK for given `equals` implementation, this way we
	 * are not reporting the violation.
	 */
	private final List<IViolation> _violations = new ArrayList<IViolation>();
	
	protected EqualsRuleEnforcer(ParameterizableMap params, boolean bExpectedReturn) 
	{
		super(params);
		_bExpectedReturn = bExpectedReturn;
		_pathBuilderListener = new NotifyCancelledPathsPathBuilderListener();
	}
	
	protected abstract IExpression getParameterExpression(IModelMethod method);

	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) 
	{
		return new PredefinedPresentationProvider(violation, null, null);
	}

	@Override
	public IPathBuilderListener getPathBuilderListener() 
	{
		return _pathBuilderListener;
	}

	@Override
	protected void postBuildPaths() 
	{
		super.postBuildPaths();
		
		// A cancelled path counts as possibly correct, so no collected violation is reported in
		// that case.
		_bWasAnyPathOk = _bWasAnyPathOk || _pathBuilderListener.isAnyPathCancelled();
		
		if (!_bWasAnyPathOk) 
		{
			for (IViolation violation : _violations) 
			{
				reportViolation(violation);
			}
		}
	}

	@Override
	public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) 
	{
		super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
		// Clears per suspicious point so violations from one equals method are never reported for
		// the next.
		_violations.clear();
	}
	
	@Override
	public boolean canContainSuspiciousPoint(IModelMethod method) 
	{
		if (method == null)
			return false;
		
		// The descriptor is assumed to be an EqualsRule; another rule type fails the cast.
		EqualsRule rule = (EqualsRule) getDescriptor();
		
		if (!rule.getEqualsMethodName().equals( method.getName() ))
			return false;
		
		IModelGeneralType[] aTypes = method.getParameterGeneralTypes();
		
		// Only single-argument overloads with the configured parameter type name qualify, e.g. one
		// Object parameter.
		if (aTypes.length != 1)
			return false;
		
		if (!rule.getEqualsMethodParameterTypeName().equals( aTypes[0].getName() ))
			return false;
		
		return true;
	}

	@Override
	protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) 
	{
		return new EqualsSuspiciousPointMatcher(state);
	}
	
	@Override
	protected ViolationDetector createViolationDetector(RuleState state) 
	{
		return new EqualsViolationDetector(state);
	}

	@Override
	public boolean canBeSuspiciousPointImpl(IPathElement element) 
	{
		IControlFlowElement cfgElement = element.getCfgElement();
		IMethodCfg methodCfg = cfgElement.getCfg();
		IModelMethod method = methodCfg.getMethod();
		
		// check if it can contain equals method
		if (!canContainSuspiciousPoint(method))
			return false;

		// we are looking for equals implementation 
		if (!UControlFlowElement.isMethodLeader(cfgElement))
			return false;
		
		MethodParameterScope parameterScope = methodCfg.getParameterScope();
		
		if (parameterScope == null)
			return false;
		
		IParameter[] aParameters = parameterScope.getParameters();
		
		if (aParameters == null || aParameters.length != 1)
			return false;
		
		return true;
	}
	
	private final class EqualsSuspiciousPointMatcher extends ForwardSuspiciousPointMatcher 
	{

		EqualsSuspiciousPointMatcher(RuleState ruleState)
		{
			super(ruleState);
		}
		
		@Override
		public boolean preSimulation(IPathElement element) 
		{
			if (!canBeSuspiciousPoint(element))
				return true;
			
			IControlFlowElement cfgElement = element.getCfgElement();
			IMethodCfg methodCfg = cfgElement.getCfg();
			IModelMethod method = methodCfg.getMethod();
			MethodParameterScope parameterScope = methodCfg.getParameterScope();
			
			if (parameterScope == null)
				return true;
			
			IParameter[] aParameters = parameterScope.getParameters();
			
			if (aParameters == null || aParameters.length != 1)
				return true;
			
			RuleState ruleState = getState();
			ISimulationContext context = ruleState.getSimulationContext();
			// Assigns the expression from getParameterExpression to the region of the sole
			// parameter before simulation continues.
			IAssignmentSimulator assignSimulator = SimpleRhsProcessor.INSTANCE.process(getParameterExpression(method), context);
			assignSimulator.simulate(context,
					ruleState.getSimulationState().getEnvironment().getRegion(aParameters[0]));
			
			if (ruleState.isActive(this))
			{
				/*
				 * if the suspicious method is detected - signalize that it should not exit
				 * the analyzed method - we always want to try to find violation in this
				 * method. And then violation detector is activated.
				 */
				getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
				/*
				 * if the suspicious method is detected - signalize that it should try to analyze
				 * all methods called from this method to detect violations.
				 */
				getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
				// Resets per-method state so results of a previous equals method do not suppress
				// or leak into this one.
				_bWasAnyPathOk = false;
				_pathBuilderListener.resetAnyPathCancelled();
				ruleState.activateViolationSearch();
			}
			
			return true;
		}

	}

	private final class EqualsViolationDetector extends ForwardViolationDetector 
	{

		private EqualsViolationDetector(RuleState ruleState)
		{
			super(ruleState);
		}

		@Override
		public final boolean shouldProcessFurther() 
		{
			// Paths ending in a cancelling instruction are not followed further.
			return !isCancelingInstruction();
		}
		
		@Override
		public boolean preSimulation(IPathElement element) 
		{
			PathSimulationState simulationState = getState().getSimulationState();
			
			// A call stack depth of one means the return belongs to equals itself, not to a method
			// it calls.
			if (element instanceof IReturnStatement &&
					simulationState.getEnvironment().getCallsStackVariables().size() == 1)
			{
				IReturnStatement statement = (IReturnStatement) element;
				ISimpleExpression returnedValue = statement.getReturnedValue();
				Boolean value = getPathBuildingEnvironment().getPathBuildingGuide()
						.getBooleanValue(simulationState, returnedValue);
				
				_bWasAnyPathOk = _bWasAnyPathOk || _pathBuilderListener.isAnyPathCancelled(); 

				// A definite wrong value is stored, not reported, while no acceptable path has
				// been seen yet; e.g. returning true for a null argument.
				if (value != null && value.booleanValue() != _bExpectedReturn && !_bWasAnyPathOk) 
				{
					FlowPath path = getPath().clone();
					FinishedFlowPath finishedPath = new FinishedFlowPath(path);
					IViolation violation = new Violation(finishedPath, path.getViolationBeginningPointer(),
							EqualsRuleEnforcer.this, getDescriptor().getErrorMessagePatterns()[0], 'P');
					
					_violations.add(violation);
				} 
				else if (value == null || value.booleanValue() == _bExpectedReturn)
				{
					_bWasAnyPathOk = true;
				}

				// Returning false stops this path at the equals return.
				return false;
			}
			
			return super.preSimulation(element);
		}
		
	}
}
