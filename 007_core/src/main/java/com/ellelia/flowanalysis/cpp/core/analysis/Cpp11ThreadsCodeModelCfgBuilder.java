package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.codemodels.ICodeModelCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.element.ReturnStatement;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.utils.USubCfg;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelType;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.CppByRefModelGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cpp11ThreadsCodeModelCfgBuilder implements ICodeModelCfgBuilder {

	private Map<IModelType, IModelType> _wrappedTypes = new HashMap<IModelType, IModelType>();

	private static final String _LOCK_GUARD = "std::lock_guard";
	private static final String _ADOPT_LOCK = "std::adopt_lock_t";
	private static final String _TRY_TO_LOCK = "std::try_to_lock_t";
	private static final String _DEFER_LOCK = "std::defer_lock_t";
	private static final String _UNIQUE_LOCK = "std::unique_lock";
	private static final String _SHARED_LOCK = "std::shared_lock";
	private static final String _CONDITION_VARIABLE = "std::condition_variable";
	private static final String _TIME_POINT = "std::chrono::time_point";
	private static final String _DURATION = "std::chrono::duration";
	private static final String _LOCK = "lock";
	private static final String _LOCK_SHARED = "lock_shared";
	private static final String _TRY_LOCK = "try_lock";
	private static final String _TRY_LOCK_FOR = "try_lock_for";
	private static final String _TRY_LOCK_UNTIL = "try_lock_until";
	private static final String _TRY_LOCK_SHARED = "try_lock_shared";
	private static final String _UNLOCK = "unlock";
	private static final String _UNLOCK_SHARED = "unlock_shared";
	private static final String _MUTEX_METHOD = "mutex";
	private static final String _SWAP_METHOD = "swap";
	private static final String _MOVE_METHOD = "move";
	private static final String _OPERATOR_EQUALS = "operator=";
	private static final String _RELEASE_METHOD = "release";
	private static final String _WAIT_METHOD = "wait";
	private static final String _WAIT_FOR_METHOD = "wait_for";
	private static final String _WAIT_UNTIL_METHOD = "wait_until";

	@Override
	public boolean accepts(IModelMethod method) {
		return getWrapperKind(method) != null;
	}

	@Override
	public IMethodCfg buildCfg(IModelMethod method) {
		try {
			return buildWrapperCfg(method, getWrapperKind(method));
		} catch (Throwable t) {
			Logger.INSTANCE.error(t);
			return null;
		}
	}

	private IMethodCfg buildWrapperCfg(IModelMethod wrapperMethod, WrapperKind kind) throws GraphCreationException {
		boolean containDeclaringType = true;
		if (kind == WrapperKind.SWAP_TEMPLATE || kind == WrapperKind.MOVE_METHOD || kind == WrapperKind.WAIT) {
			containDeclaringType = false;
		}

		IModelType wrapperType = wrapperMethod.getDeclaringType();
		if (kind == WrapperKind.SWAP_TEMPLATE || kind == WrapperKind.WAIT) {
			IModelGeneralType paramGeneralType = wrapperMethod.getParameterGeneralTypes()[0];
			wrapperType = ((paramGeneralType instanceof CppByRefModelGeneralType))
					? ((CppByRefModelGeneralType) paramGeneralType).getElementType().getSimpleType()
					: paramGeneralType.getSimpleType();
		}
		IModelType mutexType = _wrappedTypes.get(wrapperType);
		
		if (mutexType == null && containDeclaringType) {
			return null;
		}
		
		final List<IModelMethod> allMethods = mutexType != null ? UModelType.getAllMethods(mutexType) 
				: new ArrayList<IModelMethod>();
		
		IModelMethod wrappedMethod = null;
		for (IModelMethod typeMethod : allMethods) {
			if (isWrappedMethod(kind, typeMethod)) {
				wrappedMethod = typeMethod;
				break;
			}
		}

		{
			MethodParameterScope scope = GraphProducer.createMethodParameterScope(wrapperMethod, wrapperMethod);
			CfgBuilder builder = CppCfgBuilderFactory.INSTANCE.create(wrapperMethod, null, null, scope);
			builder.addCfgFlags('\u0001');
			ILValue deviceObject = null;
			if (kind == WrapperKind.WAIT) {
				deviceObject = findFieldAccess(wrapperType, mutexType.toGeneralType(), scope.getParameters()[0].getPointerDeref());
			} else if (kind != WrapperKind.SWAP_TEMPLATE && mutexType != null) {
				deviceObject = findFieldAccess(wrapperType, mutexType.toGeneralType(), builder);
			}
			if (deviceObject == null && containDeclaringType) {
				return null;
			}
			IRWCfg subCfg = new RWCfg(builder);
			subCfg.enterScopeBlock(null);

			if (kind == WrapperKind.DEFAULT_CONSTRUCTOR) {
				subCfg.append(builder.createDefinition(deviceObject, IntegerConstant.get(deviceObject.getType(), BigInteger.valueOf(0)), false));
			}

			if (kind == WrapperKind.LOCK || kind == WrapperKind.TRY_LOCK || kind == WrapperKind.ADOPT_LOCK
					|| kind == WrapperKind.DEFER_LOCK || kind == WrapperKind.DEFER_LOCK_SHARED
					|| kind == WrapperKind.TRY_TO_LOCK || kind == WrapperKind.TRY_LOCK_UNTIL
					|| kind == WrapperKind.LOCK_SHARED || kind == WrapperKind.TRY_LOCK_SHARED) {
				IParameter[] parameters = scope.getParameters();
				if (parameters.length < 1) {
					return null;
				}
				subCfg.append(builder.createDefinition(deviceObject, parameters[0], false));
			}

			if (kind == WrapperKind.UNIQUE_LOCK_LOCK_METHOD || kind == WrapperKind.SHARED_LOCK_LOCK_METHOD) {
				MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle(wrappedMethod, deviceObject,
						new ISimpleExpression[0], null);
				ControlFlowElement thenCfeMethodCall = builder.createMethodCall(null, bundle, false, false);
				subCfg.append(checkIfDeviceIsNotZero(builder, deviceObject, thenCfeMethodCall, null, subCfg));
			}

			if (kind == WrapperKind.LOCK || kind == WrapperKind.TRY_LOCK || kind == WrapperKind.UNLOCK
					|| kind == WrapperKind.UNIQUE_LOCK_UNLOCK
					|| kind == WrapperKind.LOCK_SHARED || kind == WrapperKind.TRY_LOCK_SHARED
					|| kind == WrapperKind.UNLOCK_SHARED || kind == WrapperKind.SHARED_LOCK_UNLOCK) {
				if (wrappedMethod == null) {
					return null;
				}
				boolean bCheckIfZero = UFlags.isDestructor(wrapperMethod.getFlags())
							&& (kind == WrapperKind.UNIQUE_LOCK_UNLOCK || kind == WrapperKind.SHARED_LOCK_UNLOCK);
				subCfg.append(getCallToMethod(builder, wrappedMethod, deviceObject, bCheckIfZero));
			}

			if (kind == WrapperKind.UNIQUE_LOCK_TRY_LOCK_METHOD || kind == WrapperKind.SHARED_LOCK_TRY_LOCK_METHOD) {
				if (wrappedMethod == null) {
					return null;
				}
				TemporaryVariable allocationResult = builder
						.createTemporaryVariable(wrappedMethod.getReturnGeneralType());
				MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle(wrappedMethod, deviceObject,
						new ISimpleExpression[0], allocationResult);
				ControlFlowElement methodCall = builder.createMethodCall(null, bundle, true, false);
				ReturnStatement elseStatement = builder.createReturnStatement(null,
						BooleanConstant.get(deviceObject.getType(), false));

				subCfg.append(checkIfDeviceIsNotZero(builder, deviceObject, methodCall, elseStatement, subCfg));
				subCfg.append(builder.createReturnStatement(null, allocationResult));
			}

			if (kind == WrapperKind.MUTEX_METHOD) {
				subCfg.append(builder.createReturnStatement(null, deviceObject));
			}

			if (kind == WrapperKind.SWAP_METHOD) {
				subCfg.append(getSwapMethod(builder, wrapperMethod, mutexType.toGeneralType(), deviceObject, scope));
			}
			
			if(kind==WrapperKind.RELEASE_METHOD) {
				ILValue bufor = builder.createLocalVariable(deviceObject.getType(), "__ret", 0);
				subCfg.append(builder.createDefinition(bufor, deviceObject, false));
				subCfg.append(builder.createDefinition(deviceObject, IntegerConstant.get(deviceObject.getType(), BigInteger.valueOf(0)), false));
				subCfg.append(builder.createReturnStatement(null, bufor));
			}

			if (kind == WrapperKind.SWAP_TEMPLATE) {
				subCfg.append(getSwapTemplateMethod(builder, wrapperMethod, mutexType, scope));
			}
			
			if (kind == WrapperKind.MOVE_METHOD) {
				IParameter[] params = scope.getParameters();
				if(params.length!=1) {
					return null;
				}
				subCfg.append((builder.createReturnStatement(null, params[0])));
			}
			
			if (kind == WrapperKind.WAIT) {
				MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle(CppLanguage.MUTEX_METHOD_FOR_WAIT, null,
						new ISimpleExpression[] { deviceObject }, null);
				
				ControlFlowElement cfe = builder.createMethodCall(null, bundle, false, false);
				subCfg.append(cfe);
			}
			
			if (kind == WrapperKind.MOVE_CTOR) {
				subCfg.append(getMoveConstructor(builder, wrapperMethod, mutexType.toGeneralType(), deviceObject, scope));
			}
			
			if (kind == WrapperKind.OPERATOR_EQUALS) {
				if (scope.getParameters().length != 1) {
					return null;
				}

				ILValue paramDevice = findFieldAccess(wrapperType, mutexType.toGeneralType(), scope.getParameters()[0]);
				subCfg.append(getCallToMethod(builder, wrappedMethod, deviceObject, true));
				subCfg.append(builder.createDefinition(deviceObject, paramDevice, false));
				subCfg.append(builder.createDefinition(paramDevice, IntegerConstant.get(deviceObject.getType(), BigInteger.valueOf(0)), false));
			}
			USubCfg.removeRedundantTemporaryVariables(subCfg);

			subCfg.leaveScopeBlock();
			return (subCfg.getLeader() == null) ? null : builder.getResult("Model", 0, subCfg);
		}
	}

	private boolean isWrappedMethod(WrapperKind kind, IModelMethod typeMethod) {
		switch (kind) {
		case LOCK:
			return isLockMethod(typeMethod);
		case LOCK_SHARED:
			return isLockSharedMethod(typeMethod);
		case TRY_LOCK:
			return isTryLockMethod(typeMethod);
		case TRY_LOCK_SHARED:
			return isTryLockSharedMethod(typeMethod);
		case UNLOCK:
		case OPERATOR_EQUALS:
		case UNIQUE_LOCK_UNLOCK:
			return isUnlockMethod(typeMethod);
		case UNLOCK_SHARED:
		case SHARED_LOCK_UNLOCK:
			return isUnlockSharedMethod(typeMethod);
		case MUTEX_METHOD:
			return isMutexMethod(typeMethod);
		case UNIQUE_LOCK_LOCK_METHOD:
			return isLockMethod(typeMethod);
		case SHARED_LOCK_LOCK_METHOD:
			return isLockSharedMethod(typeMethod);
		case UNIQUE_LOCK_TRY_LOCK_METHOD:
			return isTryLockMethod(typeMethod);
		case SHARED_LOCK_TRY_LOCK_METHOD:
			return isTryLockSharedMethod(typeMethod);
		case SWAP_METHOD:
			return isSwapMethod(typeMethod);
		default:
			return false;
		}
	}

	private IRWCfg checkIfDeviceIsNotZero(CfgBuilder builder, ILValue deviceObject,
			ControlFlowElement thenCfe, ControlFlowElement elseCfe, IRWCfg subCfg) throws InternalGraphCreationException {
		TemporaryVariable controlValue = UCfgBuilder.createTemporaryVariableDefinition(builder, CppLanguage.BOOL_TYPE,
				new BinaryOperatorExpression(BinaryOperator.NOT_EQUAL, deviceObject,
						UConstant.getZero(deviceObject.getType())), null, subCfg);
		IRWCfg thenSubCfg = new RWCfg(builder);
		if (thenCfe == null) {
			thenSubCfg = builder.createNoOpCfg(null);
		} else {
			thenSubCfg.enterScopeBlock(null);
			thenSubCfg.append(thenCfe);
			thenSubCfg.leaveScopeBlock();
		}
		IRWCfg elseSubCfg = new RWCfg(builder);
		if (elseCfe == null) {
			elseSubCfg = builder.createNoOpCfg(null);
		} else {
			elseSubCfg.enterScopeBlock(null);
			elseSubCfg.append(elseCfe);
			elseSubCfg.leaveScopeBlock();
		}
		return UCfgBuilder.createIfStatement(controlValue, thenSubCfg, elseSubCfg, builder, null);
	}

	private IRWCfg getSwapMethod(CfgBuilder builder, IModelMethod method, IModelGeneralType wrappedType, ILValue fieldAccess, MethodParameterScope scope) {
		CppByRefModelGeneralType cppByRefParamType = (CppByRefModelGeneralType) method.getParameterGeneralTypes()[0];
		IModelGeneralType paramType = cppByRefParamType.getElementType();
		ILValue paramFieldAccess = findFieldAccess(paramType.getSimpleType(), wrappedType, scope.getParameters()[0]);
		return getSwapMethod(fieldAccess, paramFieldAccess, builder);
	}

	private IRWCfg getMoveConstructor(CfgBuilder builder, IModelMethod method, IModelGeneralType wrappedType, ILValue fieldAccess, MethodParameterScope scope) {
		IRWCfg result = new RWCfg(builder);
		CppByRefModelGeneralType cppByRefParamType = (CppByRefModelGeneralType) method.getParameterGeneralTypes()[0];
		IModelGeneralType paramType = cppByRefParamType.getElementType();
		ILValue paramFieldAccess = findFieldAccess(paramType.getSimpleType(), wrappedType, scope.getParameters()[0]);

		result.append(builder.createDefinition(fieldAccess, paramFieldAccess, false));
		result.append(builder.createDefinition(paramFieldAccess,
				IntegerConstant.get(paramFieldAccess.getType(), BigInteger.valueOf(0)), false));
		return result;
	}

	private IRWCfg getSwapTemplateMethod(CfgBuilder builder, IModelMethod method, IModelType wrappedType, MethodParameterScope scope) {

		CppByRefModelGeneralType cppByRefParamType = (CppByRefModelGeneralType) method.getParameterGeneralTypes()[0];
		IModelGeneralType paramType = cppByRefParamType.getElementType();
		ILValue firstValue = findFieldAccess(paramType.getSimpleType(), wrappedType.toGeneralType(),
				scope.getParameters()[0]);
		ILValue secondValue = findFieldAccess(paramType.getSimpleType(), wrappedType.toGeneralType(),
				scope.getParameters()[1]);
		return getSwapMethod(firstValue, secondValue, builder);
	}

	private IRWCfg getSwapMethod(ILValue firstValue, ILValue secondValue, CfgBuilder builder) {
		IRWCfg result = new RWCfg(builder);
		ILValue bufor = builder.createLocalVariable(firstValue.getType(), "__tmp", 0);
		result.append(builder.createDefinition(bufor, firstValue, false));
		result.append(builder.createDefinition(firstValue, secondValue, false));
		result.append(builder.createDefinition(secondValue, bufor, false));
		return result;
	}

	private IRWCfg getCallToMethod(CfgBuilder builder, IModelMethod method, ILValue deviceObject, boolean checkIfDeviceIsNotZero) throws InternalGraphCreationException {
		IRWCfg subCfg = new RWCfg(builder);
		MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle(method, deviceObject,
				new ISimpleExpression[0], null);
		ControlFlowElement cfe = builder.createMethodCall(null, bundle, false, false);

		if (checkIfDeviceIsNotZero) {
			subCfg.append(checkIfDeviceIsNotZero(builder, deviceObject, cfe, null, subCfg));
		} else
			subCfg.append(cfe);

		return subCfg;
	}

	private WrapperKind getWrapperKind(IModelMethod method) {
		
		if (_LOCK_GUARD.equals(UModelType.getFullyQualifiedName(method.getDeclaringType()))) {
			if (isConstructorWithParamsNumber(method, 1)) {
				if (tryAddWrappedType(method)) return WrapperKind.LOCK;
			} else if (isConstructorWithParamsNumber(method, 2) && _ADOPT_LOCK.equals(getParameterName(method, 1))) {
				if (tryAddWrappedType(method)) return WrapperKind.ADOPT_LOCK;
			} else {
				if (UFlags.isDestructor(method.getFlags())) return WrapperKind.UNLOCK;
			}
		} else if (_UNIQUE_LOCK.equals(UModelType.getFullyQualifiedName(method.getDeclaringType()))) {
			if(!tryAddWrappedType(method)) {
				tryAddWrappedTypeFromTypeMethods(method.getDeclaringType());
			}
			if (isConstructorWithParamsNumber(method, 0)) {
				return WrapperKind.DEFAULT_CONSTRUCTOR;
			} else if (isConstructorWithParamsNumber(method, 1) && _UNIQUE_LOCK.equals(getParameterName(method, 0))) {
				return WrapperKind.MOVE_CTOR;
			} else if (isConstructorWithParamsNumber(method, 1) && isMutexType(getParameterName(method, 0))) {
				return WrapperKind.LOCK;
			} else if (isConstructorWithParamsNumber(method, 2) && _ADOPT_LOCK.equals(getParameterName(method, 1))) {
				return WrapperKind.ADOPT_LOCK;
			} else if (isConstructorWithParamsNumber(method, 2) && _DEFER_LOCK.equals(getParameterName(method, 1))) {
				return WrapperKind.DEFER_LOCK;
			} else if (isConstructorWithParamsNumber(method, 2) && _TRY_TO_LOCK.equals(getParameterName(method, 1))) {
				return WrapperKind.TRY_LOCK;
			} else if ((isConstructorWithParamsNumber(method, 2) && _TIME_POINT.equals(getParameterName(method, 1)))
				|| (isConstructorWithParamsNumber(method, 2) && _DURATION.equals(getParameterName(method, 1)))) {
				// timed constructors are not modelled
				return null;
			} else if (isLockMethod(method)) {
				return WrapperKind.UNIQUE_LOCK_LOCK_METHOD;
			} else if (isTryLockMethod(method)) {
				return WrapperKind.UNIQUE_LOCK_TRY_LOCK_METHOD;
			} else if (UFlags.isDestructor(method.getFlags()) || isUnlockMethod(method)) {
				return WrapperKind.UNIQUE_LOCK_UNLOCK;
			} else if (isMutexMethod(method)) {
				return WrapperKind.MUTEX_METHOD;
			} else if (isSwapMethod(method)) {
				return WrapperKind.SWAP_METHOD;
			} else if (isReleaseMethod(method)) {
				return WrapperKind.RELEASE_METHOD;
			} else if (isOperatorEqual(method)) {
				return WrapperKind.OPERATOR_EQUALS;
			}
		} else if (_SHARED_LOCK.equals(UModelType.getFullyQualifiedName(method.getDeclaringType()))) {
			if (!tryAddWrappedType(method)) tryAddWrappedTypeFromTypeMethods(method.getDeclaringType());
			if (isConstructorWithParamsNumber(method, 0)) {
				return WrapperKind.DEFAULT_CONSTRUCTOR;
			} else if (isConstructorWithParamsNumber(method, 1) && _SHARED_LOCK.equals(getParameterName(method, 0))) {
				return WrapperKind.MOVE_CTOR;
			} else if (isConstructorWithParamsNumber(method, 1) && isMutexType(getParameterName(method, 0))) {
				return WrapperKind.LOCK_SHARED;
			} else if (isConstructorWithParamsNumber(method, 2) && _ADOPT_LOCK.equals(getParameterName(method, 1))) {
				return WrapperKind.ADOPT_LOCK;
			} else if (isConstructorWithParamsNumber(method, 2) && _DEFER_LOCK.equals(getParameterName(method, 1))) {
				return WrapperKind.DEFER_LOCK_SHARED;
			} else if (isConstructorWithParamsNumber(method, 2) && _TRY_TO_LOCK.equals(getParameterName(method, 1))) {
				return WrapperKind.TRY_LOCK_SHARED;
			} else if ((isConstructorWithParamsNumber(method, 2) && _TIME_POINT.equals(getParameterName(method, 1))) 
					|| (isConstructorWithParamsNumber(method, 2) && _DURATION.equals(getParameterName(method, 1)))) {
				// timed constructors are not modelled
				return null;
			} else if (isLockMethod(method)) {
				return WrapperKind.SHARED_LOCK_LOCK_METHOD;
			} else if (isTryLockMethod(method)) {
				return WrapperKind.SHARED_LOCK_TRY_LOCK_METHOD;
			} else if (UFlags.isDestructor(method.getFlags()) || isUnlockMethod(method)) {
				return WrapperKind.SHARED_LOCK_UNLOCK;
			} else if (isMutexMethod(method)) {
				return WrapperKind.MUTEX_METHOD;
			} else if (isSwapMethod(method)) {
				return WrapperKind.SWAP_METHOD;
			} else if (isReleaseMethod(method)) {
				return WrapperKind.RELEASE_METHOD;
			} else if (isOperatorEqual(method)) {
				return WrapperKind.OPERATOR_EQUALS;
			} 
		} else {
			if (isWaitMethod(method)) {
				tryAddWrappedTypeFromParameterType(method);
				return WrapperKind.WAIT;
			} else if (isSwapTemplate(method)) {
				tryAddWrappedTypeFromParameterType(method);
				return WrapperKind.SWAP_TEMPLATE;
			} else if (isMoveMethod(method)) {
				tryAddWrappedTypeFromParameterType(method);
				return WrapperKind.MOVE_METHOD;
			}
		}

		return null;
	}

	private boolean tryAddWrappedType(IModelMethod method) {
		if(!method.isConstructor() || method.getParameterGeneralTypes().length <= 0) {
			return false;
		}
		IModelGeneralType param = method.getParameterGeneralTypes()[0];
		if (param.isByRef()) {
			IModelGeneralType derefParamType = param.getElementType();
			if (derefParamType.isSimple() && isMutexType(derefParamType.getName())) {
				_wrappedTypes.put(method.getDeclaringType(), derefParamType.getSimpleType());
				return true;
			}
		}
		return false;
	}
	
	private void tryAddWrappedTypeFromTypeMethods(IModelType wrapperType) {
		for (IModelMethod modelMethod : wrapperType.getMethods()) {
			if (tryAddWrappedType(modelMethod)) {
				break;
			}
		}
	}

	private void tryAddWrappedTypeFromParameterType(IModelMethod method) {
		IModelGeneralType type = method.getParameterGeneralTypes()[0];
		IModelType simpleType = (type instanceof CppByRefModelGeneralType)
				? ((CppByRefModelGeneralType)type).getElementType().getSimpleType()
				: type.getSimpleType();
		if (simpleType != null) tryAddWrappedTypeFromTypeMethods(simpleType);
	}

	private boolean isConstructorWithParamsNumber(IModelMethod method, int paramsNumber) {
		return UFlags.isConstructor(method.getFlags()) && method.getParameterGeneralTypes().length == paramsNumber;
	}

	private String getParameterName(IModelMethod method, int paramIndex) {
		IModelGeneralType generalType = method.getParameterGeneralTypes()[paramIndex];
		if (generalType.isByRef()) {
			generalType = generalType.getElementType();
		}
		return UModelType.getFullyQualifiedName(generalType.getSimpleType());
	}

	private boolean isLockMethod(IModelMethod method) {
		return _LOCK.equals(method.getName()) && method.getParameterGeneralTypes().length == 0;
	}

	private boolean isWaitMethod(IModelMethod method) {
		if (!_CONDITION_VARIABLE.equals(UModelType.getFullyQualifiedName(method.getDeclaringType()))) {
			return false;
		}
		
		int paramNum = method.getParameterGeneralTypes().length;
		String sName = method.getName();
		if ((_WAIT_METHOD.equals(sName) && (paramNum == 1 || paramNum == 2))
				|| (_WAIT_FOR_METHOD.equals(sName) && (paramNum == 2 || paramNum == 3))
				|| (_WAIT_UNTIL_METHOD.equals(sName) && (paramNum == 2 || paramNum == 3))) {
			IModelGeneralType type = method.getParameterGeneralTypes()[0];
			IModelType simpleType = (type instanceof CppByRefModelGeneralType)
					? ((CppByRefModelGeneralType) type).getElementType().getSimpleType()
					: type.getSimpleType();
			return _UNIQUE_LOCK.equals(UModelType.getFullyQualifiedName(simpleType));
		} else {
			return false;
		}
	}
	
	private boolean isTryLockMethod(IModelMethod method) {
		return (_TRY_LOCK.equals(method.getName()) && method.getParameterGeneralTypes().length == 0)
				|| (_TRY_LOCK_FOR.equals(method.getName()) && method.getParameterGeneralTypes().length == 1)
				|| (_TRY_LOCK_UNTIL.equals(method.getName()) && method.getParameterGeneralTypes().length == 1);
	}

	private boolean isUnlockMethod(IModelMethod method) {
		return _UNLOCK.equals(method.getName()) && method.getParameterGeneralTypes().length == 0;
	}

	private boolean isLockSharedMethod(IModelMethod method) {
		return _LOCK_SHARED.equals(method.getName()) && method.getParameterGeneralTypes().length == 0;
	}

	private boolean isTryLockSharedMethod(IModelMethod method) {
		return _TRY_LOCK_SHARED.equals(method.getName()) && method.getParameterGeneralTypes().length == 0;
	}

	private boolean isUnlockSharedMethod(IModelMethod method) {
		return _UNLOCK_SHARED.equals(method.getName()) && method.getParameterGeneralTypes().length == 0;
	}

	private boolean isMutexMethod(IModelMethod method) {
		return _MUTEX_METHOD.equals(method.getName()) && method.getParameterGeneralTypes().length == 0;
	}

	private boolean isSwapMethod(IModelMethod method) {
		return _SWAP_METHOD.equals(method.getName()) && method.getParameterGeneralTypes().length == 1
				&& (method.getParameterGeneralTypes()[0] instanceof CppByRefModelGeneralType);
	}

	private boolean isSwapTemplate(IModelMethod method) {
		if (_SWAP_METHOD.equals(method.getName()) && method.getParameterGeneralTypes().length == 2) {
			for (int i = 0; i < 2; i++) {
				IModelGeneralType type = method.getParameterGeneralTypes()[i];
				IModelType simpleType = (type instanceof CppByRefModelGeneralType)
						? ((CppByRefModelGeneralType) type).getElementType().getSimpleType()
						: type.getSimpleType();
				String typeName = UModelType.getFullyQualifiedName(simpleType);
				if (!_UNIQUE_LOCK.equals(typeName) && !_SHARED_LOCK.equals(typeName))
					return false;
			}
		} else {
			return false;
		}
		return true;
	}

	private boolean isMoveMethod(IModelMethod method) {
		if (_MOVE_METHOD.equals(method.getName()) && method.getParameterGeneralTypes().length == 1) {
			IModelGeneralType type = method.getParameterGeneralTypes()[0];
			IModelType simpleType = (type instanceof CppByRefModelGeneralType)
					? ((CppByRefModelGeneralType) type).getElementType().getSimpleType()
					: type.getSimpleType();
			String typeName = UModelType.getFullyQualifiedName(simpleType);
			return _UNIQUE_LOCK.equals(typeName) || _SHARED_LOCK.equals(typeName);
		}
		return false;
	}
	
	private boolean isOperatorEqual(IModelMethod method) {	
		return "operator=".equals(method.getName()) && method.getParameterGeneralTypes().length == 1;
	}
	
	private boolean isReleaseMethod(IModelMethod method) {
		return "release".equals(method.getName()) && method.getParameterGeneralTypes().length==0;
	}

	private ILValue findFieldAccess(IModelType parentType, IModelGeneralType wrappedType, CfgBuilder builder) {
		ThisReference thisRef = builder.getThisReference();
		if (thisRef == null) {
			return null;
		}
		return findFieldAccess(parentType, wrappedType, thisRef.getPointerDeref());
	}

	private ILValue findFieldAccess(IModelType parentType, IModelGeneralType wrappedType, ILValue fieldParent) {
		for (IModelField field : UModelField.getAllInstanceFields(parentType)) {
			IModelGeneralType fieldType = UModelGeneralType.stripTypedefs(field.getGeneralType());
			if (fieldType.isByRef() && UModelGeneralType.isAssignableFrom(fieldType.getElementType(), wrappedType)) {
				return FieldAccess.getInstanceFieldAccess(field, fieldParent);
			} else if (fieldType.isPointer() && UModelGeneralType.isAssignableFrom(fieldType.getElementType(), wrappedType)) {
				return FieldAccess.getInstanceFieldAccess(field, fieldParent);
			}
		}
		return null;
	}

	//=========================================================================
	// Helpers
	//=========================================================================

	public static boolean isMutexType(String type) {
		for (String mutexType : _MUTEX_TYPES) {
			if (type.equals(mutexType))
				return true;
		}
		return false;
	}

	public static String[] getLockTypes() {
		return new String[] { _LOCK_GUARD, _ADOPT_LOCK, _TRY_LOCK, _DEFER_LOCK, _UNIQUE_LOCK, _SHARED_LOCK, _LOCK_SHARED,
				_TRY_LOCK, _TRY_LOCK_FOR, _TRY_LOCK_UNTIL, _TRY_LOCK_SHARED };
	}

	private final static String[] _MUTEX_TYPES = new String[] { "std::mutex", "std::timed_mutex", "std::recursive_mutex",
			"std::recursive_timed_mutex", "std::shared_mutex", "std::shared_timed_mutex" };
	
	private static enum WrapperKind {
		LOCK, TRY_LOCK, ADOPT_LOCK, TRY_TO_LOCK, DEFER_LOCK, UNLOCK, TRY_LOCK_FOR, TRY_LOCK_UNTIL, MUTEX_METHOD, SWAP_METHOD, RELEASE_METHOD, SWAP_TEMPLATE,
		UNIQUE_LOCK_LOCK_METHOD, UNIQUE_LOCK_TRY_LOCK_METHOD, MOVE_CTOR, MOVE_METHOD, UNIQUE_LOCK_UNLOCK,
		LOCK_SHARED, TRY_LOCK_SHARED, UNLOCK_SHARED, DEFER_LOCK_SHARED, SHARED_LOCK_UNLOCK, TRY_LOCK_SHARED_UNTIL, SHARED_LOCK_LOCK_METHOD, SHARED_LOCK_TRY_LOCK_METHOD,
		OPERATOR_EQUALS, DEFAULT_CONSTRUCTOR, WAIT	

	}
}
