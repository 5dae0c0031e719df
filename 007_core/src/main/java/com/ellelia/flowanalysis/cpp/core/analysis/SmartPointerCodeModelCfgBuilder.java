package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.codemodels.ICodeModelCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.utils.USubCfg;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelType;
import com.ellelia.flowanalysis.common.language.models.ModelField;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.AbstractCppModelType;
import com.ellelia.flowanalysis.cpp.core.language.CppByRefModelGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppNullptrPrimitiveGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

public class SmartPointerCodeModelCfgBuilder implements ICodeModelCfgBuilder{
    private Map<IModelGeneralType, ModelField> _shared_ptrValueField = new HashMap<>();
    private Map<IModelGeneralType, ModelField> _shared_ptrUseCountField = new HashMap<>();
    private Map<IModelGeneralType, ModelField> _weak_ptrValueField = new HashMap<>();
    private Map<IModelGeneralType, ModelField> _weak_ptrUseCountField = new HashMap<>();
    private Map<IModelGeneralType, ModelField> _ptr_baseValueField = new HashMap<>();
    private Map<IModelGeneralType, ModelField> _ptr_baseUseCountField = new HashMap<>();

    private static final String _PTRBASE_PTR = "std::.*_Ptr_base";
    private static final String _UNIQUE_PTR = "std::.*unique_ptr";
    private static final String _SHARED_PTR = "std::.*shared_ptr(_access)?";
    private static final String _WEAK_PTR = "std::.*weak_ptr";
    private static final String _AUTO_PTR = "std::.*auto_ptr(_ref)?";
    private static final String _SWAP = "swap";
    private static final String _MOVE = "move";
    private static final String _RESET = "reset";
    private static final String _RELEASE = "release";
    private static final String _GET = "get";
    private static final String _USE_COUNT = "use_count";
    private static final String _UNIQUE = "unique";
    private static final String _EXPIRED = "expired";
    private static final String _LOCK = "lock";
    private static final String _MAKE_UNIQUE = "make_unique";
    private static final String _MAKE_SHARED = "make_shared";
    private static final String _OPERATOR = "operator";
    private static final String _OPERATOR_STAR = "operator*";
    private static final String _OPERATOR_ARROW = "operator->";
    private static final String _OPERATOR_BOOL = "operator bool";
    private static final String _OPERATOR_ASSIGN = "operator=";
    private static final String _OPERATOR_CONVERSION = "operator std::auto_ptr_ref";
    private static final String _OPERATOR_BRACES = "operator[]";

    public SmartPointerCodeModelCfgBuilder() {
    }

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
        MethodParameterScope scope = GraphProducer.createMethodParameterScope(wrapperMethod, wrapperMethod);
        CfgBuilder builder = CppCfgBuilderFactory.INSTANCE.create(wrapperMethod, null, null, scope);
        builder.addCfgFlags('\u0001');
        FieldAccess valueFieldAccess = findValueFieldAccess(builder);
        FieldAccess useCountFieldAccess = findUseCountFieldAccess(builder);
        IRWCfg subCfg = new RWCfg(builder);
        subCfg.enterScopeBlock(null);
        IParameter[] parameters = scope.getParameters();

        if (WrapperKind.CONSTRUCTOR_COPY.equals(kind)) {
            addConstructorCopy(subCfg, builder, valueFieldAccess, useCountFieldAccess, parameters[0], (wrapperMethod.getFlags() & UFlags.L_FLAG_MOVE_CONSTRUCTOR) > 0L);
        } else if (WrapperKind.CONSTRUCTOR_PARAM.equals(kind)) {
            addConstructorParam(subCfg, builder, valueFieldAccess, useCountFieldAccess, parameters[0]);
        } else if (WrapperKind.CONSTRUCTOR_NO_PARAM.equals(kind)) {
            addConstructorNoParam(subCfg, builder, valueFieldAccess, useCountFieldAccess);
        } else if (WrapperKind.DESTRUCTOR.equals(kind)) {
            addDeallocation(subCfg, builder, valueFieldAccess, useCountFieldAccess);
        } else if (WrapperKind.SWAP_METHOD.equals(kind)) {
            addSwapMethod(subCfg, builder, findValueFieldAccess(parameters[0]), valueFieldAccess);
            addSwapMethod(subCfg, builder, findUseCountFieldAccess(parameters[0]), useCountFieldAccess);
        } else if (WrapperKind.RESET_METHOD.equals(kind)) {
            addResetMethod(subCfg, builder, valueFieldAccess, useCountFieldAccess, parameters.length > 0 ? parameters[0] : null);
        } else if (WrapperKind.RELEASE_METHOD.equals(kind)) {
            addReleaseMethod(subCfg, builder, valueFieldAccess);
        } else if (WrapperKind.GET_METHOD.equals(kind)) {
            subCfg.append(builder.createReturnStatement(null, valueFieldAccess));
        } else if (WrapperKind.USE_COUNT_METHOD.equals(kind)) {
            addUseCountMethod(subCfg, builder, valueFieldAccess, useCountFieldAccess);
        } else if (WrapperKind.UNIQUE_METHOD.equals(kind)) {
            addUniqueMethod(subCfg, builder, useCountFieldAccess);
        } else if (WrapperKind.EXPIRED_METHOD.equals(kind)) {
            addExpiredMethod(subCfg, builder, useCountFieldAccess);
        } else if (WrapperKind.LOCK_METHOD.equals(kind)) {
            addLockMethod(subCfg, builder, wrapperMethod, valueFieldAccess, useCountFieldAccess);
        } else if (WrapperKind.OPERATOR_BOOL.equals(kind)) {
            addOperatorBoolMethod(subCfg, builder, valueFieldAccess);
        } else if (WrapperKind.OPERATOR_ASSIGN_NULLPTR.equals(kind)) {
            addDeallocation(subCfg, builder, valueFieldAccess, useCountFieldAccess);
        } else if (WrapperKind.OPERATOR_ASSIGN.equals(kind)) {
            addOperatorAssign(subCfg, builder, valueFieldAccess, useCountFieldAccess, parameters[0]);
        } else if (WrapperKind.OPERATOR_BRACES.equals(kind)) {
            addOperatorBraces(subCfg, builder, valueFieldAccess, useCountFieldAccess, parameters[0]);
        } else if (WrapperKind.OPERATOR_CONVERSION.equals(kind)) {
            addConversionOperator(subCfg, builder);
        } else if (WrapperKind.SWAP_TEMPLATE.equals(kind)) {
            addSwapMethod(subCfg, builder, findValueFieldAccess(parameters[0]), findValueFieldAccess(parameters[1]));
            addSwapMethod(subCfg, builder, findUseCountFieldAccess(parameters[0]), findUseCountFieldAccess(parameters[1]));
        } else if (WrapperKind.MOVE_TEMPLATE.equals(kind)) {
            subCfg.append(builder.createReturnStatement(null, parameters[0]));
        } else if (WrapperKind.RELATIONAL_OPERATOR.equals(kind)) {
            addRelationalOperator(subCfg, builder, wrapperMethod, parameters);
        } else if (WrapperKind.MAKE_UNIQUE_SHARED.equals(kind)) {
            addMakeUniqueShared(subCfg, builder, wrapperMethod, parameters);
        }
        USubCfg.removeRedundantTemporaryVariables(subCfg);
        subCfg.leaveScopeBlock();
        return subCfg.getLeader() == null ? null : builder.getResult("Model", 0, subCfg);
    }

    private IModelGeneralType retrieveInnerGeneralType(IModelType parentType) {
        IModelGeneralType generalType = null;
        if ((
            (parentType instanceof AbstractCppModelType) && ((AbstractCppModelType) parentType).getTypeArguments().length >= 1)) {
                generalType = ((AbstractCppModelType) parentType).getTypeArguments()[0];
                if (!generalType.isArray()) {
                    generalType = generalType.getPointerType();
                }
        }
        return generalType;
    }

    private FieldAccess findValueFieldAccess(CfgBuilder builder) {
        ThisReference thisRef = builder.getThisReference();
        if (thisRef == null) {
            return null;
        }
        return findValueFieldAccess(thisRef.getPointerDeref());
    }

    private FieldAccess findValueFieldAccess(ILValue fieldParent) {
        IModelType parentType = getParentType(fieldParent);
        IModelGeneralType generalType = retrieveInnerGeneralType(parentType);
        if(generalType!=null){
            if (matches(_SHARED_PTR, UModelType.getFullyQualifiedName(parentType))) {
                if (!_shared_ptrValueField.containsKey(generalType)) {
                        _shared_ptrValueField.put(generalType, new ModelField(parentType,generalType, "_value"));
                        _shared_ptrUseCountField.put(generalType, new ModelField(parentType,CppLanguage.LONG_TYPE.getPointerType(), "_use_count"));
                    }
                    return FieldAccess.getInstanceFieldAccess(_shared_ptrValueField.get(generalType), fieldParent);
            } else if (matches(_WEAK_PTR, UModelType.getFullyQualifiedName(parentType))) {
                if (!_weak_ptrValueField.containsKey(generalType)) {
                    _weak_ptrValueField.put(generalType, new ModelField(parentType,generalType, "_value"));
                    _weak_ptrUseCountField.put(generalType, new ModelField(parentType,CppLanguage.LONG_TYPE.getPointerType(), "_use_count"));
                }
                return FieldAccess.getInstanceFieldAccess(_weak_ptrValueField.get(generalType), fieldParent);
            } else if (matches(_PTRBASE_PTR, UModelType.getFullyQualifiedName(parentType))) {
                if (!_ptr_baseValueField.containsKey(generalType)) {
                    _ptr_baseValueField.put(generalType,new ModelField(parentType,generalType,"_value"));
                    _ptr_baseUseCountField.put(generalType, new ModelField(parentType,CppLanguage.LONG_TYPE.getPointerType(), "_use_count"));
                }
                return FieldAccess.getInstanceFieldAccess(_ptr_baseValueField.get(generalType), fieldParent);
            } else {
                ModelField modelField = new ModelField(parentType, generalType, "_value");
                return FieldAccess.getInstanceFieldAccess(modelField, fieldParent);
            }
        }
        return null;
    }

    private IModelType getSimpleTypeMaybeFromPointerOrRef(IModelGeneralType type) {
        return UModelGeneralType.isPointerOrByRef(type) && type.getElementType() != null ? type.getElementType().getSimpleType() : type.getSimpleType();
    }

    private FieldAccess findUseCountFieldAccess(CfgBuilder builder) {
        ThisReference thisRef = builder.getThisReference();
        if (thisRef == null) {
            return null;
        }
        return findUseCountFieldAccess(thisRef.getPointerDeref());
    }

    private FieldAccess findUseCountFieldAccess(ILValue fieldParent) {
        IModelType parentType = getParentType(fieldParent);
        if (matches(_SHARED_PTR, UModelType.getFullyQualifiedName(parentType))
            || matches(_WEAK_PTR, UModelType.getFullyQualifiedName(parentType))
            || matches(_PTRBASE_PTR, UModelType.getFullyQualifiedName(parentType))) {
            IModelGeneralType generalType = retrieveInnerGeneralType(parentType);
            if (generalType != null) {
                if (matches(_SHARED_PTR, UModelType.getFullyQualifiedName(parentType))) {
                    return FieldAccess.getInstanceFieldAccess(_shared_ptrUseCountField.get(generalType), fieldParent);
                } else if(matches(_WEAK_PTR,UModelType.getFullyQualifiedName(parentType))) {
                    return FieldAccess.getInstanceFieldAccess(_weak_ptrUseCountField.get(generalType), fieldParent);
                } else {
                    return FieldAccess.getInstanceFieldAccess(_ptr_baseUseCountField.get(generalType), fieldParent);
                }
            }
        }
        return null;
    }

    private IModelType getParentType(ILValue fieldParent) {
        IModelGeneralType generalType = fieldParent.getType();
        IModelType simpleType = getSimpleTypeMaybeFromPointerOrRef(generalType);
        while (simpleType.getSupertypes().length == 1
                && checkType(simpleType.getSupertypes()[0].toGeneralType())) {
            simpleType = simpleType.getSupertypes()[0];
        }
        return simpleType;
    }

    private void appendUseCountFieldAllocation(IRWCfg cfg, CfgBuilder builder, FieldAccess useCountFieldAccess, boolean setToOne) {
        cfg.append(builder.createDefinition(useCountFieldAccess, new UnknownTypedValue(CppLanguage.LONG_TYPE.getPointerType()), false));
        NumericConstant constant = setToOne ? UConstant.getOne(CppLanguage.LONG_TYPE) : UConstant.getZero(CppLanguage.LONG_TYPE);
        cfg.append(builder.createDefinition(useCountFieldAccess.getPointerDeref(), constant, false));
    }

    private void appendConditionalIncrement(IRWCfg cfg, CfgBuilder builder, FieldAccess valueFieldAccess, FieldAccess useCountFieldAccess) {
        String fullyQualifiedName = UModelType.getFullyQualifiedName(getSimpleTypeMaybeFromPointerOrRef(valueFieldAccess.getParent().getType()));
        if (!matches(_WEAK_PTR, fullyQualifiedName)) {
            UnaryOperatorExpression incr = new UnaryOperatorExpression(UnaryOperator.INCREMENT, useCountFieldAccess.getPointerDeref());
            cfg.append(builder.createDefinition(useCountFieldAccess.getPointerDeref(), incr, false));
        }
    }

    private void addConstructorCopy(IRWCfg cfg, CfgBuilder builder, FieldAccess valueFieldAccess, FieldAccess useCountFieldAccess, IParameter parameter, boolean moveConstructor) {
        FieldAccess otherValueFieldAccess = findValueFieldAccess(parameter);
        cfg.append(builder.createDefinition(valueFieldAccess, otherValueFieldAccess, false));
        if (useCountFieldAccess != null) {
            FieldAccess otherUseCountFieldAccess = findUseCountFieldAccess(parameter);
            if (otherUseCountFieldAccess == null) {
                cfg.append(builder.createDefinition(otherValueFieldAccess, UConstant.getZero(otherValueFieldAccess.getType()), false));
                appendUseCountFieldAllocation(cfg, builder, useCountFieldAccess, true);
                return;
            }
            cfg.append(builder.createDefinition(useCountFieldAccess, otherUseCountFieldAccess, false));
            if (moveConstructor) {
                cfg.append(builder.createDefinition(otherValueFieldAccess, UConstant.getZero(otherValueFieldAccess.getType()), false));
                appendUseCountFieldAllocation(cfg, builder, otherUseCountFieldAccess, false);
            } else {
                appendConditionalIncrement(cfg, builder, valueFieldAccess, useCountFieldAccess);
            }
        } else {
            cfg.append(builder.createDefinition(otherValueFieldAccess, UConstant.getZero(otherValueFieldAccess.getType()), false));
        }
    }

    private void addConstructorNoParam(IRWCfg cfg, CfgBuilder builder, FieldAccess valueFieldAccess, FieldAccess useCountFieldAccess) {
        cfg.append(builder.createDefinition(valueFieldAccess, UConstant.getZero(valueFieldAccess.getType()), false));
        if (useCountFieldAccess != null) {
            appendUseCountFieldAllocation(cfg, builder, useCountFieldAccess, false);
        }
    }

    private void addConstructorParam(IRWCfg cfg, CfgBuilder builder, FieldAccess valueFieldAccess, FieldAccess useCountFieldAccess, IParameter parameter) {
        cfg.append(builder.createDefinition(valueFieldAccess, parameter, false));
        if (useCountFieldAccess != null) {
            appendUseCountFieldAllocation(cfg, builder, useCountFieldAccess, !(parameter.getType() instanceof CppNullptrPrimitiveGeneralType));
        }
    }

    private void addDeallocation(IRWCfg cfg, CfgBuilder builder, FieldAccess valueFieldAccess, FieldAccess useCountFieldAccess) {
        String fullyQualifiedName = UModelType.getFullyQualifiedName(getSimpleTypeMaybeFromPointerOrRef(valueFieldAccess.getParent().getType()));
        if (matches(_WEAK_PTR, fullyQualifiedName)) {
            cfg.append(builder.createDefinition(valueFieldAccess, UConstant.getZero(valueFieldAccess.getType()), false));
            if (useCountFieldAccess != null) {
                appendUseCountFieldAllocation(cfg, builder, useCountFieldAccess, false);
            }
            return;
        }

        IRWCfg deallocationCfg = new RWCfg(builder);
        IModelGeneralType generalType = retrieveInnerGeneralType(builder.getMethod().getDeclaringType());
        ICppModelMethod _deleter = UDestructor.getDestructor(generalType.getElementType());
        if (_deleter != null) {
            IRWCfg destructorCfg = new RWCfg(builder);
            MethodCall.ComponentsBundle bundle=new  MethodCall.ComponentsBundle(_deleter,valueFieldAccess,new ISimpleExpression[0],null);
            destructorCfg.append(builder.createMethodCall(null, bundle, false));
            destructorCfg.append(builder.createDeallocation(valueFieldAccess, valueFieldAccess.getType().isArray(),null));
            destructorCfg.append(builder.createDefinition(valueFieldAccess, UConstant.getZero(valueFieldAccess.getType()), false));
            TemporaryVariable tmp = builder.createTemporaryVariable(CppLanguage.BOOL_TYPE);
            BinaryOperatorExpression bop = new BinaryOperatorExpression(BinaryOperator.NOT_EQUAL, valueFieldAccess, UConstant.getZero(valueFieldAccess.getType()));
            deallocationCfg.append(builder.createDefinition(tmp, bop, true));
            deallocationCfg.append(UCfgBuilder.createIfStatement(tmp, destructorCfg, null, builder, null));
        } else {
            deallocationCfg.append(builder.createDeallocation(valueFieldAccess, valueFieldAccess.getType().isArray(),null));
            deallocationCfg.append(builder.createDefinition(valueFieldAccess, UConstant.getZero(valueFieldAccess.getType()), false));
        }
        if (useCountFieldAccess == null) {
            cfg.append(deallocationCfg);
            return;
        }
        UnaryOperatorExpression decr = new UnaryOperatorExpression(UnaryOperator.DECREMENT, useCountFieldAccess.getPointerDeref());
        cfg.append(builder.createDefinition(useCountFieldAccess.getPointerDeref(), decr, false));
        TemporaryVariable tmp = builder.createTemporaryVariable(CppLanguage.BOOL_TYPE);
        BinaryOperatorExpression bop = new BinaryOperatorExpression(BinaryOperator.EQUAL, useCountFieldAccess.getPointerDeref(), UConstant.getZero(useCountFieldAccess.getType()));
        cfg.append(builder.createDefinition(tmp, bop, true));
        cfg.append(UCfgBuilder.createIfStatement(tmp, deallocationCfg, null, builder, null));
    }

    private void addResetMethod(IRWCfg cfg, CfgBuilder builder, FieldAccess valueFieldAccess, FieldAccess useCountFieldAccess, IParameter parameter) {
        addDeallocation(cfg, builder, valueFieldAccess, useCountFieldAccess);
        boolean notNullParam = parameter != null && !(parameter.getType() instanceof CppNullptrPrimitiveGeneralType);
        if (notNullParam) {
            addSwapMethod(cfg, builder, parameter, valueFieldAccess);
        }
        if (useCountFieldAccess != null) {
            appendUseCountFieldAllocation(cfg, builder, useCountFieldAccess, notNullParam);
        }
    }

    private void addSwapMethod(IRWCfg cfg, CfgBuilder builder, ILValue firstValue, ILValue secondValue) {
        if (firstValue == null || secondValue == null) {
            return;
        }
        TemporaryVariable tmp = builder.createTemporaryVariable(firstValue.getType());
        cfg.append(builder.createDefinition(tmp, firstValue, true));
        cfg.append(builder.createDefinition(firstValue, secondValue, false));
        cfg.append(builder.createDefinition(secondValue, tmp, false));
    }

    private void addReleaseMethod(IRWCfg cfg, CfgBuilder builder, FieldAccess valueFieldAccess) {
        TemporaryVariable tmp = builder.createTemporaryVariable(valueFieldAccess.getType());
        cfg.append(builder.createDefinition(tmp, valueFieldAccess , true));
        cfg.append(builder.createDefinition(valueFieldAccess, UConstant.getZero(valueFieldAccess.getType()), false));
        cfg.append(builder.createReturnStatement(null, tmp));
    }

    private void addUseCountMethod(IRWCfg cfg, CfgBuilder builder, FieldAccess valueFieldAccess, FieldAccess useCountFieldAccess) {
        TemporaryVariable tmp = builder.createTemporaryVariable(CppLanguage.BOOL_TYPE);
        BinaryOperatorExpression bop = new BinaryOperatorExpression(BinaryOperator.NOT_EQUAL, valueFieldAccess, UConstant.getZero(valueFieldAccess.getType()));
        cfg.append(builder.createDefinition(tmp, bop, true));
        IRWCfg thenCfg = new RWCfg(builder);
        thenCfg.append(builder.createReturnStatement(null, useCountFieldAccess.getPointerDeref()));
        IRWCfg elseCfg = new RWCfg(builder);
        elseCfg.append(builder.createReturnStatement(null, UConstant.getZero(useCountFieldAccess.getType())));
        cfg.append(UCfgBuilder.createIfStatement(tmp, thenCfg, elseCfg, builder, null));
    }

    private void addUniqueMethod(IRWCfg cfg, CfgBuilder builder, FieldAccess useCountFieldAccess) {
        TemporaryVariable tmp = builder.createTemporaryVariable(CppLanguage.BOOL_TYPE);
        BinaryOperatorExpression bop = new BinaryOperatorExpression(BinaryOperator.EQUAL, useCountFieldAccess.getPointerDeref(), UConstant.getOne(useCountFieldAccess.getType()));
        cfg.append(builder.createDefinition(tmp, bop, true));
        cfg.append(builder.createReturnStatement(null, tmp));
    }

    private void addExpiredMethod(IRWCfg cfg, CfgBuilder builder, FieldAccess useCountFieldAccess) {
        TemporaryVariable tmp = builder.createTemporaryVariable(CppLanguage.BOOL_TYPE);
        BinaryOperatorExpression bop = new BinaryOperatorExpression(BinaryOperator.EQUAL, useCountFieldAccess.getPointerDeref(), UConstant.getZero(useCountFieldAccess.getType()));
        cfg.append(builder.createDefinition(tmp, bop, true));
        cfg.append(builder.createReturnStatement(null, tmp));
    }

    private void addLockMethod(IRWCfg cfg, CfgBuilder builder, IModelMethod method, FieldAccess valueFieldAccess, FieldAccess useCountFieldAccess) {
        TemporaryVariable tmp = builder.createTemporaryVariable(method.getReturnGeneralType());
        FieldAccess otherValueFieldAccess = findValueFieldAccess(tmp);
        FieldAccess otherUseCountFieldAccess = findUseCountFieldAccess(tmp);
        cfg.append(builder.createDefinition(tmp, new UnknownTypedValue(method.getReturnGeneralType()), true));
        cfg.append(builder.createDefinition(otherValueFieldAccess, valueFieldAccess, false));
        cfg.append(builder.createDefinition(otherUseCountFieldAccess, useCountFieldAccess, false));
        appendConditionalIncrement(cfg, builder, otherValueFieldAccess, otherUseCountFieldAccess);
        cfg.append(builder.createReturnStatement(null, tmp));
    }

    private void addOperatorBoolMethod(IRWCfg cfg, CfgBuilder builder, FieldAccess valueFieldAccess) {
        TemporaryVariable tmp = builder.createTemporaryVariable(CppLanguage.BOOL_TYPE);
        BinaryOperatorExpression bop = new BinaryOperatorExpression(BinaryOperator.NOT_EQUAL, valueFieldAccess, UConstant.getZero(valueFieldAccess.getType()));
        cfg.append(builder.createDefinition(tmp, bop, true));
        cfg.append(builder.createReturnStatement(null, tmp));
    }

    private void addOperatorAssign(IRWCfg cfg, CfgBuilder builder, FieldAccess valueFieldAccess, FieldAccess useCountFieldAccess, IParameter parameter) {
        addDeallocation(cfg, builder, valueFieldAccess, useCountFieldAccess);
        FieldAccess otherValueFieldAccess = findValueFieldAccess(parameter);
        cfg.append(builder.createDefinition(valueFieldAccess, otherValueFieldAccess, false));
        FieldAccess otherUseCountFieldAccess = findUseCountFieldAccess(parameter);
        if (useCountFieldAccess != null) {
            if (otherUseCountFieldAccess == null) {
                cfg.append(builder.createDefinition(otherValueFieldAccess, UConstant.getZero(otherValueFieldAccess.getType()), false));
                appendUseCountFieldAllocation(cfg, builder, useCountFieldAccess, true);
                return;
            }
            cfg.append(builder.createDefinition(useCountFieldAccess, otherUseCountFieldAccess, false));
        }
        boolean copy = UModelGeneralType.isPointerOrByRef(parameter.getType()) ? UModelGeneralType.isConst(parameter.getType().getElementType()) : UModelGeneralType.isConst(parameter.getType());
        if (copy) {
            appendConditionalIncrement(cfg, builder, valueFieldAccess, useCountFieldAccess);
        } else {
            cfg.append(builder.createDefinition(otherValueFieldAccess, UConstant.getZero(otherValueFieldAccess.getType()), false));
            if (otherUseCountFieldAccess != null) {
                cfg.append(builder.createDefinition(otherUseCountFieldAccess, UConstant.getZero(otherUseCountFieldAccess.getType()), false));
            }
        }
    }

    private void addOperatorBraces(IRWCfg cfg, CfgBuilder builder, FieldAccess valueFieldAccess, FieldAccess useCountFieldAccess, IParameter parameter) {
        BinaryOperatorExpression expression = new BinaryOperatorExpression(BinaryOperator.PLUS, valueFieldAccess, parameter);
        TemporaryVariable tmp = UCfgBuilder.createTemporaryVariableDefinition(builder, builder.getMethod().getReturnGeneralType(), expression, null, cfg);
        cfg.append(builder.createReturnStatement(null, tmp));
    }

    private void addConversionOperator(IRWCfg cfg, CfgBuilder builder) {
        TemporaryVariable tmp = builder.createTemporaryVariable(builder.getMethod().getReturnGeneralType());
        cfg.append(builder.createDefinition(tmp, UnknownValueProvider.getInstance(), true));
        FieldAccess resultValueFieldAccess = findValueFieldAccess(tmp);
        FieldAccess thisValueFieldAccess = findValueFieldAccess(builder.getThisReference());
        cfg.append(builder.createDefinition(resultValueFieldAccess, thisValueFieldAccess, false));
        cfg.append(builder.createDefinition(thisValueFieldAccess, UConstant.getZero(thisValueFieldAccess.getType()), false));
        cfg.append(builder.createReturnStatement(null, tmp));
    }

    private void addRelationalOperator(IRWCfg cfg, CfgBuilder builder, IModelMethod method, IParameter[] parameters) {
        BinaryOperator oper = Arrays.stream(_RELATIONAL_OPERATORS).filter(op -> method.getName().equals(_OPERATOR + op.getPresentationId())).findFirst().get();
        ISimpleExpression[] aExpressions = Arrays.stream(parameters).map(param -> param.getType() instanceof CppNullptrPrimitiveGeneralType ? param : findValueFieldAccess(param))
                .toArray(ISimpleExpression[]::new);
        TemporaryVariable tmp =  builder.createTemporaryVariable(builder.getLanguageDialect().getPrimitiveBoolean());
        BinaryOperatorExpression bop = new BinaryOperatorExpression(oper, aExpressions);
        cfg.append(builder.createDefinition(tmp, bop, true));
        cfg.append(builder.createReturnStatement(null, tmp));
    }

    private boolean matchParamTypes(IParameter[] aParameters, IModelGeneralType[] aMethodTypes) {
        if (aParameters.length != aMethodTypes.length) {
            return false;
        }
        for (int i = 0; i < aParameters.length; i++) {
            if (!aMethodTypes[i].equals(aParameters[i].getType().getElementType())) {
                return false;
            }
        }
        return true;
    }

    private void addMakeUniqueSharedNotSimple(IRWCfg cfg, CfgBuilder builder, IModelMethod method, IParameter[] aParameters, IModelGeneralType type) {
        TemporaryVariable tmp = builder.createTemporaryVariable(type.getPointerType());
        AllocationExpression allocation = new AllocationExpression(type, UnknownValueProvider.getInstance());
        cfg.append(builder.createDefinition(tmp, allocation, true));

        ISimpleExpression param = aParameters.length == 0 ? UConstant.getZero(type) : aParameters[0].getPointerDeref();
        cfg.append(builder.createDefinition(tmp.getPointerDeref(), param, false));
        TemporaryVariable tmpRet = builder.createTemporaryVariable(method.getReturnGeneralType());
        cfg.append(builder.createDefinition(tmpRet, UnknownValueProvider.getInstance(), true));
        FieldAccess valueFieldAccess = findValueFieldAccess(tmpRet);
        cfg.append(builder.createDefinition(valueFieldAccess, tmp, false));
        FieldAccess useCountFieldAccess = findUseCountFieldAccess(tmpRet);
        if (useCountFieldAccess != null) {
            appendUseCountFieldAllocation(cfg, builder, useCountFieldAccess, true);
        }
        cfg.append(builder.createReturnStatement(null, tmpRet));
    }

    private void addMakeUniqueSharedSimple(IRWCfg cfg, CfgBuilder builder, IModelMethod method, IParameter[] aParameters, IModelType type) {
        if (type.getMethods().length == 0) {
            Logger.INSTANCE.warn("Constructor for smart pointer inner type not found. No methods in type " + type);
            return;
        }
        for (IModelMethod meth : type.getMethods()) {
            if (meth.isConstructor()
                    && matchParamTypes(aParameters, meth.getParameterGeneralTypes())) {
                TemporaryVariable tmp = builder.createTemporaryVariable(type.toGeneralType().getPointerType());
                AllocationExpression allocation = new AllocationExpression(type.toGeneralType(), UnknownValueProvider.getInstance());
                cfg.append(builder.createDefinition(tmp, allocation, true));

                ISimpleExpression[] aParams = Arrays.stream(aParameters).map(param -> param.getPointerDeref()).toArray(PointerDeref[]::new);
                MethodCall.ComponentsBundle bundle=new MethodCall.ComponentsBundle(meth,tmp,aParams,null);
                cfg.append(builder.createMethodCall(null, bundle,  false));
                TemporaryVariable tmpRet = builder.createTemporaryVariable(method.getReturnGeneralType());
                cfg.append(builder.createDefinition(tmpRet, UnknownValueProvider.getInstance(), true));
                FieldAccess valueFieldAccess = findValueFieldAccess(tmpRet);
                cfg.append(builder.createDefinition(valueFieldAccess, tmp, false));
                FieldAccess useCountFieldAccess = findUseCountFieldAccess(tmpRet);
                if (useCountFieldAccess != null) {
                    appendUseCountFieldAllocation(cfg, builder, useCountFieldAccess, true);
                }
                cfg.append(builder.createReturnStatement(null, tmpRet));
                return;
            }
        }
    }

    private void addMakeUniqueSharedArray(IRWCfg cfg, CfgBuilder builder, IModelMethod method, ITyped parameter, IModelGeneralType type, IModelGeneralType arrayType) {
        ArrayInitExpression arrayInit = new ArrayInitExpression(arrayType, new ITyped[] { parameter }, true, UnknownValueProvider.getInstance());
        TemporaryVariable tmp = UCfgBuilder.createTemporaryVariableDefinition(builder, type.getPointerType(), arrayInit, null, cfg);
        TemporaryVariable tmpRet = builder.createTemporaryVariable(method.getReturnGeneralType());
        cfg.append(builder.createDefinition(tmpRet, UnknownValueProvider.getInstance(), true));
        FieldAccess valueFieldAccess = findValueFieldAccess(tmpRet);
        cfg.append(builder.createDefinition(valueFieldAccess, tmp, false));
        FieldAccess useCountFieldAccess = findUseCountFieldAccess(tmpRet);
        if (useCountFieldAccess != null) {
            appendUseCountFieldAllocation(cfg, builder, useCountFieldAccess, true);
        }
        cfg.append(builder.createReturnStatement(null, tmpRet));
    }

    private IModelGeneralType getTemplateArgumentType(IModelMethod method) {
        if (method instanceof ICppModelMethod) {
            ICppModelMethod cppMethod = (ICppModelMethod) method;
            if (cppMethod.getTemplateArguments().length == 1) {
                return cppMethod.getTemplateArguments()[0];
            }
        }
        return null;
    }

    private void addMakeUniqueShared(IRWCfg cfg, CfgBuilder builder, IModelMethod method, IParameter[] aParameters) {
        IModelGeneralType templateArgumentType;
        IModelGeneralType innerType = retrieveInnerGeneralType(method.getReturnGeneralType().getSimpleType()).getElementType();
        if (innerType != null) {
            if (aParameters.length == 1 && UModelGeneralType.isUnsigned(aParameters[0].getType())) {
                templateArgumentType = getTemplateArgumentType(method);
                if (templateArgumentType != null && templateArgumentType.isArray()) {
                    addMakeUniqueSharedArray(cfg, builder, method, aParameters[0], innerType, templateArgumentType);
                }
                return;
            }
            if (innerType.isSimple()) {
                addMakeUniqueSharedSimple(cfg, builder, method, aParameters, innerType.getSimpleType());
            } else if (aParameters.length <= 1) {
                addMakeUniqueSharedNotSimple(cfg, builder, method, aParameters, innerType);
            }
        }
    }

    private boolean isConstructorWithParamsNumber(IModelMethod method, int paramsNumber) {
        return UFlags.isConstructor(method.getFlags()) && method.getParameterGeneralTypes().length == paramsNumber;
    }

    private boolean isCopyConstructor(IModelMethod method) {
        return (isConstructorWithParamsNumber(method, 1) || isConstructorWithParamsNumber(method, 2)) && checkType(method.getParameterGeneralTypes()[0]);
    }

    private boolean isSwapMethod(IModelMethod method) {
        return _SWAP.equals(method.getName()) && method.getParameterGeneralTypes().length == 1
            && method.getParameterGeneralTypes()[0] instanceof CppByRefModelGeneralType;
    }

    private boolean isResetMethod(IModelMethod method) {
        return _RESET.equals(method.getName()) && (method.getParameterGeneralTypes().length == 0
            || (method.getParameterGeneralTypes()[0]).isPointer());
    }

    private boolean isReleaseMethod(IModelMethod method) {
        return _RELEASE.equals(method.getName()) && method.getParameterGeneralTypes().length == 0;
    }

    private boolean isGet(IModelMethod method) {
        return (_GET.equals(method.getName()) || _OPERATOR_ARROW.equals(method.getName()) || _OPERATOR_STAR.equals(method.getName()))
            && method.getParameterGeneralTypes().length == 0;
    }

    private boolean isUseCountMethod(IModelMethod method) {
        return _USE_COUNT.equals(method.getName()) && method.getParameterGeneralTypes().length == 0;
    }

    private boolean isUniqueMethod(IModelMethod method) {
        return _UNIQUE.equals(method.getName()) && method.getParameterGeneralTypes().length == 0;
    }

    private boolean isExpiredMethod(IModelMethod method) {
        return _EXPIRED.equals(method.getName()) && method.getParameterGeneralTypes().length == 0;
    }

    private boolean isLockMethod(IModelMethod method) {
        return _LOCK.equals(method.getName()) && method.getParameterGeneralTypes().length == 0;
    }

    private boolean isOperatorBool(IModelMethod method) {
        return _OPERATOR_BOOL.equals(method.getName()) && method.getParameterGeneralTypes().length == 0;
    }

    private boolean isOperatorAssignNullPtr(IModelMethod method) {
        return _OPERATOR_ASSIGN.equals(method.getName()) && method.getParameterGeneralTypes().length == 1
            && method.getParameterGeneralTypes()[0] instanceof CppNullptrPrimitiveGeneralType;
    }

    private boolean isOperatorAssign(IModelMethod method) {
        return _OPERATOR_ASSIGN.equals(method.getName()) && method.getParameterGeneralTypes().length == 1;
    }

    private boolean isOperatorBraces(IModelMethod method) {
        return _OPERATOR_BRACES.equals(method.getName()) && method.getParameterGeneralTypes().length == 1;
    }

    private boolean isOperatorConversion(IModelMethod method) {
        return method.getName().startsWith(_OPERATOR_CONVERSION) && method.getParameterGeneralTypes().length == 0;
    }

    private static boolean checkType(final IModelGeneralType type) {
        if (type == null)
            return false;
        IModelType simpleType = UModelGeneralType.isPointerOrByRef(type) ? 
            type.getElementType().getSimpleType() : type.getSimpleType();
        if (simpleType == null)
            return false;
        if (simpleType.getDeclaringType()!=null)
            return false;
        if (simpleType.getPackage()==null)
            return false;
        String typeName = UModelType.getFullyQualifiedName(simpleType);
        return typeName != null 
            && (matches(_UNIQUE_PTR, typeName) 
                    || matches(_SHARED_PTR, typeName) 
                    || matches(_WEAK_PTR, typeName)
                    || matches(_AUTO_PTR, typeName)
                    || matches(_PTRBASE_PTR, typeName)
                    );
    }

    private boolean isSwapTemplate(IModelMethod method) {
        return _SWAP.equals(method.getName()) && method.getParameterGeneralTypes().length == 2 
            && checkType(method.getParameterGeneralTypes()[0])
            && checkType(method.getParameterGeneralTypes()[1]);
    }

    private boolean isMoveTemplate(IModelMethod method) {
        return _MOVE.equals(method.getName()) && method.getParameterGeneralTypes().length == 1
            && checkType(method.getParameterGeneralTypes()[0]);
    }

    private boolean isRelationalOpoerator(IModelMethod method) {
        BooleanSupplier bMethodCountCheck = () -> method.getParameterGeneralTypes().length == 2;
        BooleanSupplier bMethodParameterTypesCheck = () -> Arrays.stream(method.getParameterGeneralTypes()).allMatch(type -> type instanceof CppNullptrPrimitiveGeneralType || checkType(type));
        BooleanSupplier bMethodNameCheck           = () -> Arrays.stream(_RELATIONAL_OPERATORS).anyMatch(op -> method.getName().equals(_OPERATOR + op.getPresentationId()));
        return bMethodCountCheck.getAsBoolean() && bMethodParameterTypesCheck.getAsBoolean() && bMethodNameCheck.getAsBoolean();
    }

    private boolean isMakeUnique(IModelMethod method) {
        return _MAKE_UNIQUE.equals(method.getName()) && checkType(method.getReturnGeneralType());
    }

    private boolean isMakeShared(IModelMethod method) {
        return _MAKE_SHARED.equals(method.getName()) && checkType(method.getReturnGeneralType());
    }

    private static boolean matches(String pattern, String text) {
        return text != null && Pattern.compile(pattern).matcher(text).matches();
    }

    private WrapperKind getWrapperKind(IModelMethod method) {
        String declaringType = UModelType.getFullyQualifiedName(method.getDeclaringType());
        if (matches(_UNIQUE_PTR, declaringType)) {
            if (isCopyConstructor(method)) {
                return WrapperKind.CONSTRUCTOR_COPY;
            } else if (isConstructorWithParamsNumber(method, 1) 
                    || isConstructorWithParamsNumber(method, 2)) {
                return WrapperKind.CONSTRUCTOR_PARAM;
            } else if (isConstructorWithParamsNumber(method, 0)) {
                return WrapperKind.CONSTRUCTOR_NO_PARAM;
            } else if (UFlags.isDestructor(method.getFlags())) {
                return WrapperKind.DESTRUCTOR;
            } else if (isSwapMethod(method)) {
                return WrapperKind.SWAP_METHOD;
            } else if (isResetMethod(method)) {
                return WrapperKind.RESET_METHOD;
            } else if (isReleaseMethod(method)) {
                return WrapperKind.RELEASE_METHOD;
            } else if (isGet(method)) {
                return WrapperKind.GET_METHOD;
            } else if (isOperatorBool(method)) {
                return WrapperKind.OPERATOR_BOOL;
            } else if (isOperatorAssignNullPtr(method)) {
                return WrapperKind.OPERATOR_ASSIGN_NULLPTR;
            } else if (isOperatorAssign(method)) {
                return WrapperKind.OPERATOR_ASSIGN;
            } else if (isOperatorBraces(method)) {
                return WrapperKind.OPERATOR_BRACES;
            }
        } else if (matches(_AUTO_PTR, declaringType)) {
            if (isCopyConstructor(method)) {
                return WrapperKind.CONSTRUCTOR_COPY;
            } else if (isConstructorWithParamsNumber(method, 1) 
                    || isConstructorWithParamsNumber(method, 2)) {
                return WrapperKind.CONSTRUCTOR_PARAM;
            } else if(UFlags.isDestructor(method.getFlags())) {
                return WrapperKind.DESTRUCTOR;
            } else if (isResetMethod(method)) {
                return WrapperKind.RESET_METHOD;
            } else if (isReleaseMethod(method)) {
                return WrapperKind.RELEASE_METHOD;
            } else if (isGet(method)) {
                return WrapperKind.GET_METHOD;
            } else if (isOperatorAssign(method)) {
                return WrapperKind.OPERATOR_ASSIGN;
            } else if (isOperatorConversion(method)) {
                return WrapperKind.OPERATOR_CONVERSION;    
            }
        } else if (matches(_SHARED_PTR, declaringType)) {
            if (isCopyConstructor(method)) {
                return WrapperKind.CONSTRUCTOR_COPY;
            } else if (isConstructorWithParamsNumber(method, 1) 
                    || isConstructorWithParamsNumber(method, 2) 
                    || isConstructorWithParamsNumber(method, 3)) {
                return WrapperKind.CONSTRUCTOR_PARAM;
            } else if (isConstructorWithParamsNumber(method, 0)) {
                return WrapperKind.CONSTRUCTOR_NO_PARAM;
            } else if (UFlags.isDestructor(method.getFlags())) {
                return WrapperKind.DESTRUCTOR;
            } else if (isSwapMethod(method)) {
                return WrapperKind.SWAP_METHOD;
            } else if (isResetMethod(method)) {
                return WrapperKind.RESET_METHOD;
            } else if (isUseCountMethod(method)) {
                return WrapperKind.USE_COUNT_METHOD;
            } else if (isUniqueMethod(method)) {
                return WrapperKind.UNIQUE_METHOD;
            } else if (isGet(method)) {
                return WrapperKind.GET_METHOD;
            } else if (isOperatorBool(method)) {
                return WrapperKind.OPERATOR_BOOL;
            } else if (isOperatorAssign(method)) {
                return WrapperKind.OPERATOR_ASSIGN;
            } else if (isOperatorBraces(method)) {
                return WrapperKind.OPERATOR_BRACES;
            }
        } else if (matches(_WEAK_PTR, declaringType)) {
            if (isCopyConstructor(method)) {
                return WrapperKind.CONSTRUCTOR_COPY;
            } else if (isConstructorWithParamsNumber(method, 1)) {
                return WrapperKind.CONSTRUCTOR_PARAM;
            } else if (isConstructorWithParamsNumber(method, 0)) {
                return WrapperKind.CONSTRUCTOR_NO_PARAM;
            } else if(UFlags.isDestructor(method.getFlags())) {
                return WrapperKind.DESTRUCTOR;
            } else if (isSwapMethod(method)) {
                return WrapperKind.SWAP_METHOD;
            } else if (isResetMethod(method)) {
                return WrapperKind.RESET_METHOD;
            } else if (isUseCountMethod(method)) {
                return WrapperKind.USE_COUNT_METHOD;
            } else if (isExpiredMethod(method)) {
                return WrapperKind.EXPIRED_METHOD;
            } else if (isLockMethod(method)) {
                return WrapperKind.LOCK_METHOD;
            } else if (isOperatorAssign(method)) {
                return WrapperKind.OPERATOR_ASSIGN;
            } 
        }else if (matches(_PTRBASE_PTR, declaringType)) {
            if (isGet(method)) {
                return WrapperKind.GET_METHOD;
            } 
        } else {
            if (isSwapTemplate(method)) {
                return WrapperKind.SWAP_TEMPLATE;
            } else if (isMoveTemplate(method)) {
                return WrapperKind.MOVE_TEMPLATE;
            } else if(isRelationalOpoerator(method)) {
                return WrapperKind.RELATIONAL_OPERATOR;
            } else if (isMakeUnique(method) || isMakeShared(method)) {
                return WrapperKind.MAKE_UNIQUE_SHARED;
            }
        }
        return null;
    }

    private static enum WrapperKind {
        CONSTRUCTOR_COPY, 
        CONSTRUCTOR_PARAM, 
        CONSTRUCTOR_NO_PARAM, 
        DESTRUCTOR, 
        SWAP_METHOD, 
        RESET_METHOD, 
        RELEASE_METHOD, 
        GET_METHOD, 
        USE_COUNT_METHOD, 
        UNIQUE_METHOD, 
        EXPIRED_METHOD, 
        LOCK_METHOD, 
        OPERATOR_BOOL, 
        OPERATOR_ASSIGN_NULLPTR, 
        OPERATOR_ASSIGN, 
        OPERATOR_BRACES, 
        OPERATOR_CONVERSION, 
        SWAP_TEMPLATE, 
        MOVE_TEMPLATE, 
        RELATIONAL_OPERATOR, 
        MAKE_UNIQUE_SHARED;
    }

    private final static BinaryOperator[] _RELATIONAL_OPERATORS = new BinaryOperator[] {
        BinaryOperator.EQUAL, BinaryOperator.NOT_EQUAL,
        InequalityOperator.LESS_THAN, InequalityOperator.LESS_THAN_OR_EQUAL,
        InequalityOperator.GREATER_THAN, InequalityOperator.GREATER_THAN_OR_EQUAL
    };
}
