package com.ellelia.flowanalysis.common.precondition.engine;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.ScopeStart;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.precondition.argument.InvalidArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.creator.ArgumentCache;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgumentCreator;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.flowanalysis.common.precondition.condition.provider.IConditionsCreator;
import com.ellelia.flowanalysis.common.precondition.engine.results.RecipeResults;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.flowanalysis.common.precondition.trace.Trace;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.List;

/**
 * Processes a flow path and creates conditions for each element on the path
 * (as per the specification) of this object.
 * After processing the path conditions are simplified and a set of preconditions
 * is returned.
 */
public class ConditionResolver {
	
	/**
	 * Path conditions list (created for each flow path edge).
	 * On these conditions, after processing each edge of pathway,
	 * the evaluation is made.
	 */
	private Conditions _conditions;
	/**
	 * Data pack for condition creators.
	 */
	private ConditionCreatorDataPack _conditionCreatorDataPack;
	/**
	 * Condition creator.
	 * Creates conditions for all control flow elements on a given flow path.
	 */
	private IConditionsCreator _conditionCreator;
	/**
	 * Preconditions rule settings.
	 */
	private IPreconditionSettings _settings;
	
	
	/**
	 * Constructor.
	 * @param conditionCreator condition creator.
	 * @param dataPack Condition creator data pack.
	 * @param preconditionSettings Settings.
	 */	
	public ConditionResolver(IConditionsCreator conditionCreator, ConditionCreatorDataPack dataPack, IPreconditionSettings preconditionSettings) {
		_conditionCreator = conditionCreator;
		// initialize data pack
		_conditionCreatorDataPack = dataPack;
		// initialize path conditions
		_conditions = new Conditions(preconditionSettings, _conditionCreatorDataPack);
		_settings = preconditionSettings;
	}
		
	/**
	 * Creates simplified path conditions (preconditions) for a given flow path. 
	 * The conditions for expressions that cannot be created (due to technical limitations)
	 * are not included in the returned results object.
	 * @return object which contains simplified preconditions
	 * (for expressions that define flow path's differences)
	 * @throws PreconditionException if some of the data needed to
	 * calculate preconditions on the flow path is null.
	 */
	public RecipeResults createConditions(FlowPath path) throws PreconditionException {
		// The try starts before the meter is started, so the finally stops the meter even if
		// starting it throws.
		try {
			_CREATE_CONDITIONS.start();
			// get path state
			PreconditionRuleState state = (PreconditionRuleState) path.getState();
			// whole analyzed path trace
			Trace trace = _conditionCreatorDataPack.getTrace();
			// last FlowPathElement is a return element
			IFlowPathElementPointer pointer = path.getLastElementPointer();
			// index of the last element on the path
			int currentPathIndex = path.getSize() - 1;
			// The path is walked backwards, from the last element to the first, so the data pack's
			// path index must be decremented in step with the pointer; on a path of 5 elements the
			// indices visited are 4, 3, 2, 1, 0.
			while (pointer != null) {
				// The index is set before the element is analysed because argument creation for
				// this element reads it from the data pack.
				_conditionCreatorDataPack.setCurrentPathIndex(currentPathIndex);
				analyzePathElement(pointer);
				pointer = pointer.getPrevious();
				currentPathIndex--;
			}
			// clear arguments cache
			ArgumentCache.INSTANCE.clearCacheForThread();				
			// try to reduce conditions
			_conditions.reduce(state);
			// Post-processing runs only after reduction, so it sees the reduced result set.
			_conditions.postProcessing();
			
			// filter and modify trace
			trace.filter(_conditions.getResults());
			// The trace is filtered against the final results before post-processing, so
			// post-processing works only on the entries that survived.
			trace.postProcess();
			// return results
			return new RecipeResults(_conditions.getResults(), _conditionCreatorDataPack.getTrace());
		} finally {
			_CREATE_CONDITIONS.stop();
		}
	}
	
	/**
	 * Creates conditions for single path element.
	 * Evaluates conditions if possible.
	 * 
	 * @param pointerToElement element on the path that should be analyzed
	 * @throws PreconditionException if some of the data needed to calculate preconditions
	 * on the flow path is null.
	 */
	private void analyzePathElement(IFlowPathElementPointer pointerToElement) throws PreconditionException {
		try {
			_ELEMENT_ANALYZER.start();
			// analyzed element
			IPathElement analyzedElement = pointerToElement.getPathElement();
			// next element on path 
			IPathElement nextPathElement = getNextPathElement(pointerToElement);
			
			// analyzed cfg element (associated with the analyzed element)
			IControlFlowElement analyzedCfgElement = analyzedElement.getCfgElement();
			// next cfg element (associated with the next pathway element)
			IControlFlowElement nextCfgElement = nextPathElement != null ? nextPathElement.getCfgElement() : null;
			// store if analyzed element is a scope end of entered method (before processing analyzed path element)
			boolean bIsMethodExitFromEnteredMethod = isMethodExitOfEnteredMethod(pointerToElement);
			// This flag must be computed from the unprocessed pointer and stored before any
			// condition creation for the element, since creators read it from the data pack.
			_conditionCreatorDataPack.setIsMethodExitFromEnteredMethod(bIsMethodExitFromEnteredMethod);
			
			// if analyzedElement is a beginning of the entered method then clear Trace's
			// EnteredMethod field (if we are going to process other inner method's calls)
			if (isScopeStartOfEnteredMethod(pointerToElement)) {
				// Clearing the entered method here means calls reached earlier on the backward
				// walk are not attributed to the method whose body has just been left.
				_conditionCreatorDataPack.getTrace().setCurrentEnteredMethod(null);
			}
			// The 'this' argument is popped and compared before parameter equalities are
			// evaluated; both use the stack state left by the matching method exit.
			if (nextElementIsScopeStartOfEnteredMethod(analyzedElement, nextCfgElement)) {
				evaluateThisReferenceArgument((MethodEntering) analyzedElement);
				evaluateEqualConditionsOnMethodParameters((MethodEntering) analyzedElement, (IScopeStart) nextCfgElement);				
			}
			if (analyzedElement instanceof MethodEntering) {
				// Every MethodEntering is recorded, whether or not its next element is a scope
				// start.
				_conditionCreatorDataPack.collectCtorMethodCall((MethodEntering) analyzedElement);
			}
			if (isLastElementOfEnteredMethod(analyzedElement, nextPathElement)) {
				// The push here pairs with the pop in evaluateThisReferenceArgument, reached later
				// in the backward walk at the matching MethodEntering, so pushes and pops must
				// stay balanced per entered method.
				putNewThisReferenceArgumentOnStack((MethodExit) nextPathElement);
			}
			// analyze cfg element
			if (analyzedCfgElement instanceof IReturnStatement) {
				// A return statement is evaluated before its edge conditions are added, so those
				// conditions are added after the evaluation.
				evaluateReturnStatement((IReturnStatement) analyzedCfgElement);
			}
			// MethodEntering elements are excluded because their definitions are covered by the
			// parameter equalities above.
			if (analyzedCfgElement instanceof ISingleDefinition 
					&& !(analyzedElement instanceof MethodEntering)) {
				ISingleDefinition definition = (ISingleDefinition)analyzedCfgElement;
				// The element passed as "previous" is the next element on the path; because the
				// walk is backwards, it was analysed just before this one.
				evaluateSingleDefinition(definition, analyzedElement, nextCfgElement);
			}
			// create conditions for the edge
			List<Condition> conditions = _conditionCreator.createConditions(pointerToElement, _conditionCreatorDataPack);
			// add conditions to the Conditions
			_conditions.addAll(conditions);
		} finally {
			_ELEMENT_ANALYZER.stop();
		}
	}
	
	/**
	 * Checks if analyzed path element entered a method and
	 * next path element is a scope starting element of that method.
	 * @param analyzedElement analyzed path element.
	 * @param nextCfgElement next path element.
	 * @return true if analyzed path element entered a method and
	 * next path element is a scope starting element of that method.
	 */
	private boolean nextElementIsScopeStartOfEnteredMethod(IPathElement analyzedElement, IControlFlowElement nextCfgElement) {
		// The next element is the one after the analysed element on the path, which the backward
		// walk has already processed.
		return analyzedElement instanceof MethodEntering && nextCfgElement instanceof IScopeStart;
	}
	
	/**
	 * Checks if next pathway element is a last element of entered method.
	 * @param analyzedElement analyzed path element.
	 * @param nextPathElement next path element.
	 * @return true if nextPathElement is last element of entered method,
	 * false if next pathway element doesn't represent last element of entered method.
	 */
	private boolean isLastElementOfEnteredMethod(IPathElement analyzedElement, IPathElement nextPathElement) {
		// A MethodEntering immediately followed by its MethodExit is excluded, so no 'this'
		// argument is pushed for that case.
		return !(analyzedElement instanceof MethodEntering) && nextPathElement instanceof MethodExit;
	}
	
	/**
	 * Checks if analyzed element is a method exit of the entered method.
	 * @param pointer pointer of element on the path that should be analyzed.
	 * @return true if analyzed element is a method exit of the entered method
	 * (path started from method call and analyzed element is a method exit), 
	 * false otherwise (path not started from method call).
	 */
	private boolean isMethodExitOfEnteredMethod(IFlowPathElementPointer pointer) {
		IFlowPathElementPointer prev = pointer.getPrevious();
		// analyzed element
		IPathElement analyzedElement = pointer.getPathElement();
		// previous element
		IPathElement prevElement = prev != null ? prev.getPathElement() : null;		
		// A MethodExit directly after a MethodEntering does not count as the exit of an entered
		// method.
		return analyzedElement instanceof MethodExit && !(prevElement instanceof MethodEntering);
	}
	
	/**
	 * Checks if currently analyzed path element
	 * represents scope start of entered method.
	 * 
	 * @param pointer pointer of element on the path that should be analyzed.
	 * @return true if analyzed element is a scope start of entered method,
	 * false otherwise
	 */
	private boolean isScopeStartOfEnteredMethod(IFlowPathElementPointer pointer) {
		IFlowPathElementPointer prev = pointer.getPrevious();
		// analyzed element
		IPathElement analyzedElement = pointer.getPathElement();
		// previous element
		IPathElement prevElement = prev != null ? prev.getPathElement() : null;
		// The check is for the concrete ScopeStart class, while
		// nextElementIsScopeStartOfEnteredMethod accepts any IScopeStart.
		return analyzedElement instanceof ScopeStart && prevElement instanceof MethodEntering;
	}
	
	/**
	 * Returns next pathway element.
	 * 
	 * @param pointer pointer of element on the path that should be analyzed.
	 * @return next path element or null if first element of path is analyzed element.
	 */
	private IPathElement getNextPathElement(IFlowPathElementPointer pointer) {
		IPathElement nextElement = null;
		// The result is null only for the final element on the path, which is the first element
		// the backward walk visits.
		if (pointer.hasNext()) {
			nextElement = pointer.getNext().getPathElement();
		}
		return nextElement;
	}
	
	/**
	 * Evaluates new conditions for each entered method's parameters.
	 * Type of new conditions is equal. 
	 * Left side of the condition is a control flow structure
	 * describing method's parameter on the path that
	 * passes through this line (line where parameter is declared).
	 * Right side of the condition is a control flow structure
	 * describing the method's parameter - argument (on the path point
	 * where method is being called).
	 * Example:
	 * method foo: int foo(int x, int y)
	 * 		foo(2, 5);
	 * Conditions are created: (x_2 == 2) and (y_2 == 5)
	 * Note: new conditions are created by the fields that describe the old conditions.
	 * @param methodEntering analyzed path element -- MethodEntering.
	 * @param scopeStart next cfg element -- IScopeStart.
	 */
	private void evaluateEqualConditionsOnMethodParameters(MethodEntering methodEntering, IScopeStart scopeStart) throws PreconditionException {
		IMethodCall methodCall = methodEntering.getMethodCall();	
		// array of input arguments associated with the method parameters
		ISimpleExpression[] aParameters = methodCall.getParameters();
		// method's parameters(list of method parameters in the scope)
		IScopedVariable[] scopedVars = scopeStart.getScope().getMembers();
		// loop through method declaration parameters
		for (IScopedVariable scopedVar : scopedVars) {
			if (scopedVar instanceof IParameter) {
				IParameter parameter = (IParameter)scopedVar;
				// Parameter indices are zero-based into the call's argument array; a parameter
				// with index 2 needs at least 3 arguments, otherwise the exception is thrown.
				if (aParameters.length == 0 || aParameters.length <= parameter.getIndex()) {
					throw new PreconditionException("Cannot find parameter at index: " + parameter.getIndex());
				}
				// The parameter belongs to the scope-start element one position ahead, so its
				// argument is versioned at the next path index, while the call argument uses the
				// current one.
				int nextPathIndex = _conditionCreatorDataPack.getCurrentPathIndex() + 1;
				Argument left = UArgumentCreator.createArgument(parameter, nextPathIndex, _conditionCreatorDataPack, _settings);
				Argument right = UArgumentCreator.createArgument(aParameters[parameter.getIndex()], _conditionCreatorDataPack, _settings);
				Condition subCondition = new Condition(left, right, ConditionOperatorFactory.EQUAL, methodEntering.getCfgElement().getSourceLocation());
				_conditions.evaluate(subCondition);
			}
		}
	}
	
	/**
	 * If the analyzed element on the path is last element of the entered method
	 * then new This reference argument is saved on the This reference argument stack.
	 * The argument is needed when older 'this' reference arguments which mean the
	 * same objects as newer ('this' from more methods on stack) are compared.
	 * @param methodExit analyzed path element -- MethodExit.
	 */
	private void putNewThisReferenceArgumentOnStack(MethodExit methodExit) throws PreconditionException {
		// 'this' argument of a particular entered method
		Argument currentThis;
		// create new 'this' reference argument for the entered method
		ITyped targetObj = methodExit.getMethodCall().getTargetObject();
		// Without a target object an invalid argument is still pushed, so the later pop at the
		// MethodEntering stays paired.
		currentThis = targetObj != null ? 
				UArgumentCreator.createArgument(targetObj, _conditionCreatorDataPack.getCurrentPathIndex() + 1, _conditionCreatorDataPack, _settings) :
					InvalidArgument.INSTANCE;
		_conditionCreatorDataPack.getThisReferenceArgumentStack().pushOnStackThisReferenceArgument(currentThis);
	}
	
	/**
	 * Creates condition on 'this' in case when method is called on object other than 'this':
	 * Example:
	 * 	this == object.externalMethodCall();
	 * Method's call target object is an argument of that method's condition (calculated before
	 * processing external call path and put on the stack).
	 * @param methodEntering analyzed path element -- MethodEntering.
	 */
	private void evaluateThisReferenceArgument(MethodEntering methodEntering) throws PreconditionException {
		IMethodCall methodCall = methodEntering.getMethodCall();
		// method call target object (used to create 'this' equal condition when the first element is method call)
		ITyped targetObject = methodCall.getTargetObject();
		// 'this' argument of a particular entered method
		Argument currentThisReferenceArgument = _conditionCreatorDataPack.getThisReferenceArgumentStack().popThisReferenceArgumentFromStack();
		// if targetObject is a this reference then do not evaluate new condition
		if (targetObject instanceof ThisReference) {
			// This return comes after the pop, so the stack stays balanced even when no condition
			// is made.
			return;
		}
		// The pop can yield null, and in that case no condition is created.
		if (targetObject != null && currentThisReferenceArgument != null) {
			// 'this' argument of the analyzed cfg element associated with the Method Entering
			Argument second = UArgumentCreator.createArgument(targetObject, _conditionCreatorDataPack, _settings);
			// do not create condition if this argument is equal to the object argument
			if (!currentThisReferenceArgument.equals(second)) {
				// create new condition
				// clone is created to prevent overriding saved argument
				// when conditions are evaluated
				Condition condition = new Condition(UDeepCloning.getClone(currentThisReferenceArgument),
						second, ConditionOperatorFactory.EQUAL, methodEntering.getCfgElement().getSourceLocation());
				// evaluate this condition on pathway 'new' conditions
				_conditions.evaluate(condition);
			}
		}
	}
	
	/**
	 * Creates a condition for the analyzed return statement element on the path.
	 * Examples:
	 * 		return f.getValue();
	 * 		return f.x; 
	 * 
	 * If a condition cannot be created, then all the conditions on the list that visit the same
	 * path elements are marked as not completed.
	 * @param returnStatement analyzed element on the path -- ReturnStatement.
	 */
	private void evaluateReturnStatement(IReturnStatement returnStatement) throws PreconditionException {
		// check if there is a return value
		if (returnStatement.getReturnedValue() != null) {
			// A new factory is built for each call; its output is null when a condition cannot be
			// built, which taints the related conditions instead.
			Condition currentCondition = new ConditionFactory(
					_conditionCreatorDataPack, _settings).createSubCondition(returnStatement);
			if (currentCondition != null) {
				_conditions.evaluate(currentCondition);
			} else {
				// In this method the return statement itself identifies the related conditions,
				// while evaluateSingleDefinition uses the path element.
				_conditions.markRelatedConditionsAsNotCompleted(returnStatement);
			}
		}
	}
	
	/**
	 * Creates a new condition for a given control flow element on the path and evaluates that
	 * condition. Checks first whether the condition should be created for a given element
	 * (whether the control flow element represents an assignment statement).
	 * Control flow element represents an assignment statement if its definedVariable
	 * is not null. Cases where we do not create conditions
	 * for ISingleDefinition elements:
	 * <ul>
	 *   <li>Unknown variable assignment (unknown value provider) -- conditions(path)
	 * are not marked as not complete.</li>
	 * </ul>
	 * If a condition cannot be created, then all the conditions on the list that visit the same
	 * path elements are marked as not completed.
	 * 
	 * @param singleDefinition analyzed control flow element.
	 * @param pathElement analyzed path element (represents the analyzed control flow element)
	 * @param previousCfgElement Cfg element that is on the path on the place previous to the 
	 * pathElement.
	 */
	private void evaluateSingleDefinition(ISingleDefinition singleDefinition, IPathElement pathElement, IControlFlowElement previousCfgElement) throws PreconditionException {
		// The temporary assignment is recorded even when no condition is created for the
		// definition.
		saveTemporaryVariableAssignement(singleDefinition);
		// variable that represents whether the condition should be created for the element
		boolean bShouldCreateCondition = shouldCreateCondition(singleDefinition, previousCfgElement);
		if (bShouldCreateCondition) {
			// holds a new condition for parts of the complex condition
			Condition currentCondition = new ConditionFactory(
				_conditionCreatorDataPack, _settings).createSubCondition(singleDefinition);
			if (currentCondition != null) {
				_conditions.evaluate(currentCondition);					
			} else {
				_conditions.markRelatedConditionsAsNotCompleted(pathElement);
			}
		}
	}
	
	/**
	 * Save temporary variable assignment (ignore temporary variable modifications,
	 * like i++ i.e. tmp := i, i := tmp).
	 * @param singleDefinition definition assignment.
	 */
	private void saveTemporaryVariableAssignement(ISingleDefinition singleDefinition) {
		IExpression expression = singleDefinition.getDefiningExpression();
		if (expression instanceof TemporaryVariable) {
			_conditionCreatorDataPack.putTemporaryVariableAssignement(
					(TemporaryVariable) expression, singleDefinition.getDefinedVariable());
		}
	}
	
	/**
	 * Decides whether a definition yields a condition; it is skipped when there is no defined
	 * variable, for a call entered through a scope start, for constructor calls, for a
	 * constructor's own target object initialised to an unknown value, and for unknown or default
	 * values.
	 */
	private boolean shouldCreateCondition(ISingleDefinition singleDefinition, IControlFlowElement previousCfgElement) {
		ILValue definedVariable = singleDefinition.getDefinedVariable();
		IExpression expression = singleDefinition.getDefiningExpression();
		if (definedVariable == null) {
			return false;
		}
		if (isMethodEnteringOfEnteredMethod(singleDefinition, previousCfgElement)) {
			return false;
		}
		if (isCtorMethodCall(singleDefinition)) {
			return false;
		}
		// This case is already covered by the unknown-value test below; the effective result is
		// the same either way.
		if (expression instanceof UnknownValueProvider
				&& previousCfgElement instanceof IMethodCall) {
			IMethodCall methodCall = (IMethodCall) previousCfgElement;
			if (isConstructor(methodCall)
					&& areEqualWithTargetObject(singleDefinition.getDefinedVariable(), methodCall)) {
				return false;
			}
		}
		// ignore unknown and default values
		if (expression instanceof UnknownTypedValue
				|| expression instanceof UnknownValueProvider || expression instanceof DefaultValueProvider) {
			return false;
		}
		return true;
	}
	
	private boolean isMethodEnteringOfEnteredMethod(
			ISingleDefinition definition, IControlFlowElement previousCfgElement) {
		return (definition instanceof IMethodCall &&
				previousCfgElement instanceof IScopeStart);
	}
	
	private boolean isCtorMethodCall(ISingleDefinition definition) {
		// A call that is a definition and whose target method is a constructor produces no
		// condition.
		return (definition instanceof IMethodCall) && ((IMethodCall)definition).getTargetMethod().isConstructor();
	}
	
	private boolean isConstructor(IMethodCall methodCall) {
		return methodCall.getTargetMethod().isConstructor();
	}
	
	private boolean areEqualWithTargetObject(ILValue definedVariable, IMethodCall methodCall) {
		ITyped targetObject = methodCall.getTargetObject();
		if (targetObject == null) {
			return false;
		}		
		// The comparison uses the target object's equals method on the defined variable.
		return targetObject.equals(definedVariable);
	}
	
	/**
	 * The meter names are fixed strings passed to UProfiler.getMeter; the NON-NLS marker keeps
	 * them out of translation.
	 */
	private static final PerformanceMeter _ELEMENT_ANALYZER = UProfiler.getMeter("ConditionResolver.analyzePathElement"); //$NON-NLS-1$
	private static final PerformanceMeter _CREATE_CONDITIONS = UProfiler.getMeter("ConditionResolver.createConditions"); //$NON-NLS-1$
}
