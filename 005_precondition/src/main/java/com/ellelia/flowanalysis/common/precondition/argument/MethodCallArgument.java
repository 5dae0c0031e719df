/*
 * Represents the value of a method call as a variable argument, made of a target object, the
 * call's printed signature, its return type, the parameters and a call number held by the base
 * class. One constructor derives the signature, return type and function-pointer flag from an
 * IMethodCall. The other takes a ready signature and return type, with no call object and no
 * parameters. A global output-format preference decides whether parameters take part in
 * containment checks and hides the call-number suffix in names. Extra equality checks ignore call
 * numbers, parameters or both.
 */
package com.ellelia.flowanalysis.common.precondition.argument;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.language.IMemberPointerGeneralType;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.CallableVariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.TypedArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.presentation.UPresentation;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Arrays;

public class MethodCallArgument extends CallableVariableArgument {
	private TypedArgument _targetObject;
	/**
	 * The signature "?" makes isCorrect return false.
	 */
	private String _sMethodSignature;
	private IModelGeneralType _returnType;
	private Argument _params[];
	/**
	 * This is set when the target object's element type is a member pointer. It switches the kind
	 * to "FuncPtrCall" and drops "->" from the target prefix.
	 */
	private boolean _bFuncPtrCall;
	/**
	 * This stays null for calls built from a signature string, and then match always returns
	 * false.
	 */
	private IMethodCall _methodCall;

	public MethodCallArgument(TypedArgument targetObject, Argument params[], IMethodCall methodCall, int callNumber) {
		super(callNumber);
		_targetObject = targetObject;
		_sMethodSignature = UPresentation.getMethodCallPresentation(methodCall);
		_params = params;
		_returnType = getReturnType(methodCall);
		_bFuncPtrCall = isMethodCallViaFunctionPointer(methodCall);
		_methodCall = methodCall;
	}

	public MethodCallArgument(TypedArgument targetObject, String sMethodSignature, IModelGeneralType returnType) {
		// The call number starts at 1 here; createCloneObject overwrites it with the source's
		// number.
		super(1);
		_targetObject = targetObject;
		_sMethodSignature = sMethodSignature;
		_returnType = returnType;
		_params = Argument.EMPTY;
	}

	@Override
	public VariableArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException {
		// A missing target, or a clone that is not a TypedArgument, leaves the copy without a
		// target object.
		TypedArgument copyOfTargetObject = cloneTargetObject(clones);

		// clone parameters
		Argument[] paramsCopy;
		// An empty parameter list reuses the shared Argument.EMPTY instead of allocating a
		// zero-length array.
		if (_params.length == 0) {
			paramsCopy = Argument.EMPTY;
		} else {
			paramsCopy = new Argument[_params.length];
			for (int i = 0; i < _params.length; i++) {
				paramsCopy[i] = UDeepCloning.getClone(clones, _params[i]);
			}
		}
		MethodCallArgument methodCallArgument = null;
		// The first constructor re-derives the signature, return type and function-pointer flag
		// from the call. The signature and flag are then copied over so changes made through
		// setMethodSignature or clearFuncPtrCallFlag survive cloning.
		if (_methodCall != null) {
			methodCallArgument = new MethodCallArgument(copyOfTargetObject, paramsCopy, _methodCall, getCallNumber());
			methodCallArgument._sMethodSignature = _sMethodSignature;
		} else {
			// The second constructor fixes the call number at 1 and uses empty parameters, so both
			// are overwritten with the source's values.
			methodCallArgument = new MethodCallArgument(copyOfTargetObject, _sMethodSignature, _returnType);
			methodCallArgument._params = paramsCopy;
			methodCallArgument.setCallNumber(getCallNumber());
		}
		methodCallArgument.setShouldShowCallNumber(shouldShowCallNumber());
		// clone Function Pointer call flag
		methodCallArgument._bFuncPtrCall = _bFuncPtrCall;

		return methodCallArgument;
	}

	private TypedArgument cloneTargetObject(IdentityHashMap clones) throws CloneNotSupportedException {
		if (_targetObject == null) {
			return null;
		}

		Argument clone = (Argument) UDeepCloning.getClone(clones, _targetObject);
		return clone instanceof TypedArgument ? (TypedArgument) clone : null;
	}

	@Override
	public TypedArgument getParent() {
		return _targetObject;
	}

	public Argument[] getParams() {
		return _params;
	}

	public void clearFuncPtrCallFlag() {
		_bFuncPtrCall = false;
	}

	public boolean isFuncPtrCall() {
		return _bFuncPtrCall;
	}

	public String getMethodSignature() {
		return _sMethodSignature;
	}

	public void setMethodSignature(String sMethodSignature) {
		_sMethodSignature = sMethodSignature;
	}

	public void setTargetObject(TypedArgument targetObject) {
		_targetObject = targetObject;
	}

	public void setParams(Argument[] params) {
		_params = params;
	}

	@Override
	public String getKind() {
		if (_bFuncPtrCall) {
			return "FuncPtrCall"; //$NON-NLS-1$
		}
		return "MethodCall"; //$NON-NLS-1$
	}

	@Override
	public IModelGeneralType getType() {
		return _returnType;
	}

	@Override
	public String getVariableDescriptionType() {
		return getThisArgumentDescriptionType();
	}

	@Override
	public String getName() {
		StringBuilder sb = new StringBuilder(_sMethodSignature);
		// The suffix is added only when the call number is to be shown and the method-call
		// description format is off. With that format on, the bare signature is returned.
		if (shouldShowCallNumber() && !FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
			sb.append(getCallNumberSuffix());
		}
		return sb.toString();
	}

	@Override
	public String getNameWithParent() {
		StringBuilder sb = new StringBuilder();
		sb.append(getTargetObjectPresentation());
		sb.append(getName());
		return sb.toString();
	}

	/**
	 * Builds the prefix placed before the name. It is empty with no target, "x." for a plain
	 * target x, and "p->" for a dereference of p, or just "p" when the call goes through a
	 * function pointer.
	 */
	private String getTargetObjectPresentation() {
		if (_targetObject == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		if (_targetObject instanceof PointerDerefArgument) {
			sb.append(UArgument.getNameWithParent(((PointerDerefArgument) _targetObject).getParent()));
			if (!isFuncPtrCall()) {
				sb.append("->"); //$NON-NLS-1$
			}
		} else {
			sb.append(UArgument.getNameWithParent(_targetObject));
			sb.append(".");
		}
		return sb.toString();
	}

	@Override
	public boolean isCorrect() {
		// An incorrect target makes the call incorrect whatever its signature.
		if (_targetObject != null && !_targetObject.isCorrect()) {
			return false;
		}
		return (!"?".equals(_sMethodSignature)); //$NON-NLS-1$
	}

	@Override
	public String getSignature() {
		return _sMethodSignature;
	}

	@Override
	public boolean contains(Argument argument, boolean bConsiderParameters) {
		// First check parameters
		if (bConsiderParameters && FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
			for (Argument param : _params) {
				if (param.equals(argument) || param.contains(argument, bConsiderParameters)) {
					return true;
				}
			}
		}
		return parentContains(argument, bConsiderParameters);
	}

	@Override
	public boolean contains(ILValue value) {
		// The same preference gates the parameter search for lvalues. With no target and no
		// matching parameter the result is false.
		if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
			for (Argument param : _params) {
				if (param.contains(value)) {
					return true;
				}
			}
		}
		return _targetObject != null ? _targetObject.contains(value) : false;
	}

	private static boolean isMethodCallViaFunctionPointer(IMethodCall methodCall) {
		ITyped methodCallTargetObject = methodCall.getTargetObject();
		if (methodCallTargetObject != null) {
			// Typedefs and volatile, const and atomic qualifiers are stripped first, so a member
			// pointer hidden behind an alias is still recognised.
			final IModelGeneralType targetObjectType = UModelGeneralType
					.stripTypedefsVolatileConstAndAtomic(methodCallTargetObject.getType());
			// When the element type of the target object is a member pointer,
			// the method call is performed via function pointer.
			if (targetObjectType.getElementType() instanceof IMemberPointerGeneralType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A return type that is a type parameter or templated is replaced by the type of the variable
	 * the call defines. For example, a call returning T assigned to an int variable gets int. With
	 * no defined variable, the generic type is kept.
	 */
	private static IModelGeneralType getReturnType(IMethodCall methodCall) {
		IModelGeneralType returnType = methodCall.getTargetMethod().getReturnGeneralType();
		if (returnType != null && (returnType.isTypeParameter() || UModelGeneralType.isTemplated(returnType))) {
			ILValue definedVariable = methodCall.getDefinedVariable();
			if (definedVariable != null) {
				returnType = definedVariable.getType();
			}
		}
		return returnType;
	}

	@Override
	public void accept(IArgumentVisitor visitor) {
		visitor.visitMethodCallArgument(this);
	}

	@Override
	public int hashCode() {
		// The base hash is combined with target, signature, return type and parameters using
		// multiplier 29; a null target is skipped rather than hashed.
		int hash = 7 + super.hashCode();
		if (_targetObject != null) {
			hash = 29 * hash + _targetObject.hashCode();
		}
		hash = 29 * hash + _sMethodSignature.hashCode();
		hash = 29 * hash + _returnType.hashCode();
		hash = 29 * hash + Arrays.hashCode(_params);
		return hash;
	}

	/**
	 * This matches against the called model method; arguments built without an IMethodCall never
	 * match.
	 */
	public boolean match(AbstractMethodMatcher matcher) {
		IModelMethod modelMethod = getModelMethod();
		return modelMethod != null ? matcher.match(modelMethod) : false;
	}

	public IMethodCall getMethodCall() {
		return _methodCall;
	}

	private IModelMethod getModelMethod() {
		if (_methodCall == null) {
			return null;
		}

		return _methodCall.getTargetMethod();
	}

	/**
	 * The base-class equality must hold first, then target, signature and return type are
	 * compared; the parameters are not compared.
	 */
	public boolean equalsIgnoringParameters(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		return equalsIgnoringParametersAndCallNumers(obj);
	}

	@Override
	public boolean equalsIgnoringParametersAndCallNumers(Object obj) {
		if (!(obj instanceof MethodCallArgument)) {
			return false;
		}

		final MethodCallArgument other = (MethodCallArgument) obj;
		// Targets are equal when both are absent, or when both are present and equal.
		if (!targetObjectsAreEqual(_targetObject, other._targetObject)) {
			return false;
		}
		if (!_sMethodSignature.equals(other._sMethodSignature)) {
			return false;
		}
		if (!_returnType.equals(other._returnType)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean equalsIgnoreCallNumbers(Object obj) {
		if (!(obj instanceof MethodCallArgument)) {
			return false;
		}
		if (!equalsIgnoringParametersAndCallNumers(obj)) {
			return false;
		}
		final MethodCallArgument other = (MethodCallArgument) obj;

		// Arrays.equals compares the parameters pairwise in order, so lists of different length or
		// order differ.
		return Arrays.equals(_params, other._params);

	}

	private boolean targetObjectsAreEqual(TypedArgument first, TypedArgument second) {
		if (first == null && second == null) {
			return true;
		}
		if (first == null || second == null) {
			return false;
		}
		return first.equals(second);
	}

	@Override
	public String toString() {
		// Debug text made of the presentation, the call number, and the parameters' toString
		// values comma-separated in brackets, ending with a space, e.g. " call number: 2
		// Parameters: [a, b] ".
		final StringBuilder sb = new StringBuilder();
		sb.append(getPresentation());
		sb.append(" call number: ").append(getCallNumber()); //$NON-NLS-1$
		sb.append(" Parameters: [");//$NON-NLS-1$
		for (int i = 0; i < _params.length; i++) {
			sb.append(_params[i]);
			if (i < _params.length - 1) {
				sb.append(", ");
			}
		}
		sb.append("] "); //$NON-NLS-1$
		return sb.toString();
	}
}
