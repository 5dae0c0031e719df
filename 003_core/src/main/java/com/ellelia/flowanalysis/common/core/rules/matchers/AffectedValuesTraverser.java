/*
 * Finds the regions a method call may change, as a method descriptor states them, and hands each
 * region to a visitor. The public entry points take a descriptor directly or get one from a
 * matcher, and then pass it to the protected nine-argument visitAffectedValues. That method walks
 * the parameters and the target object, then the defined variable, as the three constructor flags
 * allow. For each lvalue, getAffectedRegion finds its region in the simulation state and follows
 * the reference once or twice when the descriptor marks dereference, which can initialise the
 * target. visitAffectedValuesInsideOfMethod does the same walk from the callee's side, using the
 * regions of the top call-stack frame.
 */
package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.scope.ParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UTypes;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor.LValueDescriptor;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;

import java.util.Collection;

public class AffectedValuesTraverser {
	
	/**
	 * _visitParametersAndThisValue gates the walk over parameters and the target object;
	 * _visitReturnedValue gates the defined (returned) variable.
	 */
	private final boolean _visitParametersAndThisValue;
	private final boolean _visitReturnedValue;
	/**
	 * When true, a dereference resolves the target through getArrayReferenceTarget; when false,
	 * the reference is first initialised as non-null and its plain target is read.
	 */
	private final boolean _initializeReferenceTargetAsArray;

	public AffectedValuesTraverser(boolean visitParametersAndThisValue, boolean visitReturnedValue, boolean initializeReferenceTargetAsArray) {
		_visitParametersAndThisValue = visitParametersAndThisValue;
		_visitReturnedValue = visitReturnedValue;
		_initializeReferenceTargetAsArray = initializeReferenceTargetAsArray;
	}
	
	public void visitAffectedValues(IExpressionValueVisitor visitor, MethodCallPathElement methodCallElement, ISimulationContext context, boolean bUseExactParameterValueFromSimulationState, IMethodDescriptor descriptor){
		visitAffectedValues(visitor, methodCallElement.getMethodCall(), descriptor, context, bUseExactParameterValueFromSimulationState);
	}

	public void visitAffectedValues(IExpressionValueVisitor visitor, IMethodCall methodCall, IMethodDescriptor descriptor, ISimulationContext context, boolean bUseExactParameterValueFromSimulationState){
		visitAffectedValues(visitor, methodCall, descriptor, context, bUseExactParameterValueFromSimulationState, false);
	}
	
	/**
	 * A null descriptor from the matcher makes the walk return before anything is visited.
	 */
	public void visitAffectedValues(IMethodCallMatcher<? extends IMethodDescriptor> matcher, IExpressionValueVisitor visitor, MethodCallPathElement methodCallElement, ISimulationContext context, boolean bUseExactParameterValueFromSimulationState){
		IMethodCall methodCall = methodCallElement.getMethodCall();
		IMethodDescriptor descriptor = matcher.getAssociatedObject(methodCall,methodCall.getTargetMethod(), context.getSimulationState());
		visitAffectedValues(visitor, methodCallElement, context, bUseExactParameterValueFromSimulationState, descriptor);
	}
	

	/**
	 * Unpacks the call into target method, parameters, target object and defined variable, so that
	 * ParameterScope callers can reuse the same protected walk by passing null for the last two.
	 */
	public final void visitAffectedValues(IExpressionValueVisitor visitor, IMethodCall methodCall, IMethodDescriptor descriptor, ISimulationContext context, boolean bUseExactParameterValueFromSimulationState, boolean onlyMutableValues) {
		visitAffectedValues(visitor, methodCall.getTargetMethod(), methodCall.getParameters(), methodCall.getTargetObject(), methodCall.getDefinedVariable(), 
				descriptor, context, bUseExactParameterValueFromSimulationState, onlyMutableValues);
	}

	/**
	 * Hook applied before a descriptor is inspected; the base returns it unchanged, and subclasses
	 * can override it to change what counts as affected.
	 */
	protected LValueDescriptor getDescriptor(LValueDescriptor original) {
		return original;
	}

	/**
	 * Takes the parameter, target and returned regions from the frame on top of the environment's
	 * call stack, not from the call's expressions, so the result depends on which frame is on top.
	 */
	public void visitAffectedValuesInsideOfMethod(IExpressionValueVisitor visitor, IMethodCall methodCall, IMethodDescriptor descriptor, ISimulationContext context,	boolean bUseExactParameterValueFromSimulationState, boolean onlyMutableValues){
		
		if( descriptor == null ){
			return;
		}
		PathSimulationState simulationState = context.getSimulationState();
		IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
		if (_visitParametersAndThisValue) {
			Region[] parameters = variables.getActualParameterRegions();
			for(int i=0; i<parameters.length; i++)
			{
				// With exact values requested, an affected parameter that holds a constant is
				// visited as the constant (unless only mutable values are wanted), and one that
				// holds a null reference is skipped entirely; any other value falls through to the
				// region walk.
				if (bUseExactParameterValueFromSimulationState && descriptor.getParameterDescriptor(i).isAffected()){
					IExpression value = simulationState.getValue(parameters[i]);
					if (!onlyMutableValues && value instanceof Constant){
						visitor.visit((Constant)value);
						continue;
					} else if (value instanceof NullReference) {
						continue;
					}
				}
				visitAffectedRegionsInsideOfMethod(visitor, descriptor.getParameterDescriptor(i), parameters[i], context, onlyMutableValues);
			}
			
			Region targetObject = variables.getTargetObjectRegion();
			// Under onlyMutableValues the target object is skipped when its scalar type is
			// immutable, unless the method is a constructor.
			if (targetObject != null && (!onlyMutableValues || canChangeTargetObjectState(targetObject, methodCall.getTargetMethod())))
				visitAffectedRegionsInsideOfMethod(visitor, descriptor.getThisValueDescriptor(), targetObject, context, onlyMutableValues);
			
		}
		if (_visitReturnedValue)
		{
			Region definedVariable = variables.getReturnedRegion();
			if (definedVariable != null)
				visitAffectedRegionsInsideOfMethod(visitor, descriptor.getReturnedValueDescriptor(), definedVariable, context, false);
		}		
	}
	
	private static boolean canChangeTargetObjectState(Region targetObject, IModelMethod method){
		return !isImmutable(targetObject) || UFlags.isConstructor(method.getFlags());
	}

	
	/**
	 * Reads exact parameter values from the simulation state and applies no mutability filter.
	 */
	public Collection<Region> getAffectedRegions(IMethodCall methodCall, IMethodDescriptor descriptor, ISimulationContext context){
		ExpressionValueRegionsCollector visitor = new ExpressionValueRegionsCollector();
		visitAffectedValues(visitor, methodCall, descriptor, context, true);
		return visitor.getVisitedRegions();
	}

	/**
	 * Walks a method's own formal parameters; with no target object and no defined variable, only
	 * parameter regions can be reached.
	 */
	public Collection<Region> getAffectedRegions(ParameterScope parametersScope, IMethodDescriptor descriptor, ISimulationContext context){
		ExpressionValueRegionsCollector visitor = new ExpressionValueRegionsCollector();
		visitAffectedValues(visitor, parametersScope.getMethod(), parametersScope.getParameters(), null, null, descriptor, context, true, false);
		return visitor.getVisitedRegions();
	}
	
	
	public Region[] getAffectedRegionsArray(IMethodCall methodCall, IMethodDescriptor descriptor, ISimulationContext context){
		Collection<Region> result = getAffectedRegions(methodCall, descriptor, context);
		return result.toArray(new Region[result.size()]);
	}
	
	/**
	 * Neither exact values nor the mutability filter apply here, so every affected parameter goes
	 * through the region walk.
	 */
	public Collection<Region> getAffectedRegionsInsideOfMethod(IMethodCall methodCall, IMethodDescriptor descriptor, ISimulationContext context){
		ExpressionValueRegionsCollector visitor = new ExpressionValueRegionsCollector();
		visitAffectedValuesInsideOfMethod(visitor, methodCall, descriptor, context, false, false);
		return visitor.getVisitedRegions();
	}
	

	public Collection<Region> getAffectedRegions(IMethodCallMatcher<IMethodDescriptor> matcher, MethodCallPathElement element, ISimulationContext context) {
		IMethodCall methodCall = element.getMethodCall();
		IMethodDescriptor descriptor = matcher.getAssociatedObject(methodCall, element.getTargetMethod(), context.getSimulationState());
		return getAffectedRegions(methodCall, descriptor, context);
	}

	protected void visitAffectedValues(IExpressionValueVisitor visitor, IModelMethod method, ISimpleExpression[] aParameters, ITyped targetObject, ILValue definedVariable, IMethodDescriptor descriptor, ISimulationContext context, boolean bUseExactParameterValueFromSimulationState, boolean onlyMutableValues) {
		
		if( descriptor == null ){
			return;
		}
		if (_visitParametersAndThisValue) {
			for(int i=0; i<aParameters.length; i++)
			{
				// When the call is on a failed path, a parameter may be downgraded to
				// NOT_AFFECTED; see getLValueDescriptorForParameter.
				LValueDescriptor paramDescriptor = getLValueDescriptorForParameter(descriptor, i, context);
				visitParameterValue(aParameters[i], paramDescriptor, visitor, context, bUseExactParameterValueFromSimulationState, onlyMutableValues);
			}
			
			// Only an lvalue target has a region; other target expressions and a null target fail
			// the instanceof test and are skipped.
			if (targetObject instanceof ILValue && (!onlyMutableValues || UTypes.canChangeTargetObjectState(targetObject, method)))
				visitAffectedRegions(visitor, descriptor.getThisValueDescriptor(), (ILValue) targetObject, context, onlyMutableValues);
			
		}
		if (_visitReturnedValue && definedVariable != null)
		{
			LValueDescriptor returnedValueDescriptor = descriptor.getReturnedValueDescriptor();
			IModelGeneralType type = definedVariable.getType();
			// For a custom resource descriptor that marks the return as dereference-affected while
			// the defined variable is a plain value (not by-ref, pointer or reference), there is
			// nothing to dereference, so the variable itself is treated as AFFECTED.
			if (descriptor instanceof ResourceMethodDescriptor && ((ResourceMethodDescriptor) descriptor).isCustom()
					&& returnedValueDescriptor.isDerefAffected() && !type.isByRef() && !type.isPointer() && !type.isReference())
				returnedValueDescriptor = LValueDescriptor.AFFECTED;		
			visitAffectedRegions(visitor, returnedValueDescriptor, definedVariable, context, false);
		}
	}

	private LValueDescriptor getLValueDescriptorForParameter(IMethodDescriptor descriptor, int paramIndex, ISimulationContext context) {
		// When the current CFG element carries FUNCTION_FAILED, a parameter whose constraint
		// prints as "==0" is treated as untouched; otherwise the descriptor's own entry applies.
		if (isMethodFailed(context) && !isParameterAffectedWhenMethodFailed(descriptor, paramIndex)){
			return LValueDescriptor.NOT_AFFECTED;
		}
		return descriptor.getParameterDescriptor(paramIndex);
	}

	private boolean isMethodFailed(ISimulationContext context) {
		IFlowPathElementPointer currElement = context.getCurrentElement();
		return UCfeFlags.testFlag(currElement.getPathElement().getCfgElement(), UCfeFlags.FUNCTION_FAILED);
	}

	private boolean isParameterAffectedWhenMethodFailed(IMethodDescriptor descriptor, int paramIndex) {
		ILValueConstraint paramConstraint = null;
		if( descriptor instanceof ResourceMethodDescriptor ){
			paramConstraint = ((ResourceMethodDescriptor)descriptor).getParameterConstraint(paramIndex);
		}
		// Without a resource descriptor or a constraint for that index, the parameter stays
		// affected.
		if( paramConstraint == null ){
			return true;
		}
		// parameter is affected if it is not limited to 0  
		return ! paramConstraint.toString().equals( "==0" );
	}

	private void visitParameterValue(ISimpleExpression parameter, LValueDescriptor paramDescriptor, IExpressionValueVisitor visitor,
			ISimulationContext context, boolean bUseExactParameterValueFromSimulationState, boolean onlyMutableValues) {
		// The getDescriptor hook decides whether the constant shortcut applies; the region walk
		// below receives the raw descriptor and applies the hook itself.
		if (getDescriptor(paramDescriptor).isAffected())
		{
			IExpression value = parameter;
			if (bUseExactParameterValueFromSimulationState)
				value = USimulationStateReading.getValue(context.getSimulationState(), parameter);
			// A constant argument is visited as a constant, and if the argument is a variable its
			// region is visited too; the method then returns, so no dereference is tried. Under
			// onlyMutableValues, constants fall through to the region walk instead.
			if (!onlyMutableValues && value instanceof Constant){
				visitor.visit((Constant)value);
				if (parameter instanceof ILValue) {
					Region region = USimulationStateReading.getRegion(context.getSimulationState(), (ILValue)parameter);
					if (region != null)
						visitor.visit(region);
				}
				return;
			}
		}
		// An argument that is neither a constant on the shortcut nor an lvalue reaches no visitor
		// call.
		if (parameter instanceof ILValue)
			visitAffectedRegions(visitor, paramDescriptor, (ILValue) parameter, context, onlyMutableValues);
	}
	

	/**
	 * Returns null when the descriptor marks nothing as affected, and returns the region unchanged
	 * when it holds a null reference. Single dereference takes precedence when both flags are set.
	 * For a double dereference from region p, the first step gives p's target t, and only if t is
	 * scalar is t's own target returned; otherwise t is returned.
	 */
	protected final Region getAffectedRegion(LValueDescriptor descriptor, ISimulationContext context, Region region) {
		descriptor = getDescriptor(descriptor);
		if (!descriptor.areAnyAffected())
			return null;

		Value value = USimulationStateReading.getRegionValue(context.getSimulationState(), region);
		if ((value instanceof NullReference))
			return region;
		if (descriptor.isDerefAffected() && region instanceof ScalarRegion) {	
			region = dereferAndGetRegion((ScalarRegion) region, context, region);
		}
		else if (descriptor.isDoubleDerefAffected() && region instanceof ScalarRegion) {
			Region derefRegion = dereferAndGetRegion((ScalarRegion) region, context, region);
			if(derefRegion instanceof ScalarRegion)
				region = dereferAndGetRegion((ScalarRegion) derefRegion, context, derefRegion);
		}
		return region;
	}
	
	/**
	 * In array mode, a type that is not an array, pointer, by-ref or primitive leaves the passed
	 * region unchanged.
	 */
	private Region dereferAndGetRegion(ScalarRegion scalarRegion, ISimulationContext context, Region region) {
		IModelGeneralType type = scalarRegion.getType();
		if(_initializeReferenceTargetAsArray){
			if(UModelGeneralType.isArrayOrPointerOrByRef(type) || type.isPrimitive()){
				region = USimulationState.getArrayReferenceTarget(context, scalarRegion);
			}
		} else{
			USimulationState.initializeNonNullReference(context, scalarRegion);
			region = USimulationStateReading.getReferenceTarget(context.getSimulationState(), region);
		}
		return region;
	}
		
	/**
	 * Base hook that only forwards; overriding it lets a subclass expand what one region visit
	 * covers.
	 */
	protected void visitRegion(IExpressionValueVisitor visitor, Region region, LValueDescriptor descriptor, ISimulationContext context) {
		visitor.visit(region);			
	}
	
	/**
	 * Visits the dereferenced region, and also the raw region when the descriptor marks it
	 * directly affected, unless it equals the region already visited or the mutability filter
	 * excludes it.
	 */
	private void visitAffectedRegionsInsideOfMethod(IExpressionValueVisitor visitor, LValueDescriptor descriptor, Region lvalue, ISimulationContext context, boolean onlyMutableValues){
		Region parameterRegion = getAffectedRegionInsideOfMethod(descriptor, lvalue, context, onlyMutableValues);
		if (parameterRegion != null) {
			visitRegion(visitor, parameterRegion, descriptor, context);
		}
		if (lvalue!=null && !lvalue.equals(parameterRegion) && descriptor.isAffected() && !(onlyMutableValues && isImmutable(lvalue)))
			visitRegion(visitor, lvalue, descriptor, context);
	}

	private void visitAffectedRegions(IExpressionValueVisitor visitor, LValueDescriptor descriptor, ILValue lvalue, ISimulationContext context, boolean onlyMutableValues) {
		Region parameterRegion = getAffectedRegion(descriptor, lvalue, context, onlyMutableValues);
		if (parameterRegion != null) {
			visitRegion(visitor, parameterRegion, descriptor, context);
		}
	}

	/**
	 * Finds the lvalue's region without listening and then follows references per the descriptor;
	 * under onlyMutableValues, a directly affected lvalue of immutable type yields null even when
	 * a region was found.
	 */
	private Region getAffectedRegion(LValueDescriptor descriptor, ILValue value, ISimulationContext context, boolean onlyMutableValues) {
		descriptor = getDescriptor(descriptor);
		if (!descriptor.areAnyAffected())
			return null;

		Region region = USimulationState.getRegionNoListening(context, value);
		region = getAffectedRegion(descriptor, context, region);
		descriptor = getDescriptor(descriptor);
		if (descriptor.isAffected() && onlyMutableValues && UTypes.isImmutable(value.getType()))
			return null;
		return region;
	}

	/**
	 * Unlike getAffectedRegion, this skips the getDescriptor hook, handles only single
	 * dereference, and returns null when the reference may be null. In array mode it takes the
	 * target for any scalar region, with no type check.
	 */
	private Region getAffectedRegionInsideOfMethod(LValueDescriptor descriptor, Region region, ISimulationContext context, boolean onlyMutableValues) {
		if (!descriptor.areAnyAffected())
			return null;
				
		if (descriptor.isDerefAffected() && region instanceof ScalarRegion) {	
			SimulationState simulationState = context.getSimulationState();
			Value referenceValue = USimulationState.getRegionValue(context, region);
			if(referenceValue.mayRepresentNull())
			{
				return null;
			} else{
				if(_initializeReferenceTargetAsArray){
					region = USimulationState.getArrayReferenceTarget(context, (ScalarRegion) region);
				} else{
					USimulationState.initializeNonNullReference(context, (ScalarRegion) region);
					region = USimulationStateReading.getReferenceTarget(simulationState, region);
				}
			}
		}
		if (descriptor.isAffected() && onlyMutableValues && isImmutable(region))
			return null;
		return region;
	}
	
	/**
	 * Only scalar regions carry a type to check; every other region counts as mutable.
	 */
	private static boolean isImmutable(Region region){
		if (region instanceof ScalarRegion)
			return UTypes.isImmutable(((ScalarRegion) region).getType());
		return false;
	}
	
	/**
	 * Shared instances that both resolve references as arrays; the first visits parameters and the
	 * target only, the second also visits the returned value.
	 */
	public static final AffectedValuesTraverser PARAMETERS_THIS_TRAVERSER = new AffectedValuesTraverser(true, false, true);
	public static final AffectedValuesTraverser ALL_TRAVERSER = new AffectedValuesTraverser(true, true, true);
	
}
