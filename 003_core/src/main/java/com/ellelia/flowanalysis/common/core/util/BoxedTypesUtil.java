/*
 * Rewrites assignments in a control flow graph so that primitive and wrapper values meet through
 * explicit calls. Boxing appends a static valueOf call on the wrapper, and unboxing appends a
 * primitive-named Value call such as intValue. Both are built by ArtificialMethodCallCreator and
 * appended to the parent graph. A fixed table of eight wrapper/primitive pairs drives every
 * lookup. boxIfNecessary tries boxing first and unboxing second,
 * boxIfNecessaryAlwaysAttachDefinition adds the plain or converted definition when no call already
 * wrote the target, and the isThis...MethodCall checks recognise such calls afterwards.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.ChangeableLocalScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;

public class BoxedTypesUtil {
    
    /**
     * One table row: the wrapper class name, the primitive keyword, and the one-letter JVM
     * descriptor used as the parameter signature when looking up valueOf.
     */
    private static class BoxingType {
        private final String _boxedTypeName;
        private final String _unboxedTypeName;
        private final String _signature;
        
        private BoxingType(String boxedTypeName, String unboxedTypeName, String signature) {
            _boxedTypeName = boxedTypeName;
            _unboxedTypeName = unboxedTypeName;
            _signature = signature;
        }
    }
    
    private BoxedTypesUtil() {};
    
    /**
     * No name appears twice in the table, so each type name maps to at most one row.
     */
    private static final BoxingType[] _types = {new BoxingType("java.lang.Boolean", "boolean", "Z"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
            new BoxingType("java.lang.Byte", "byte", "B"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
            new BoxingType("java.lang.Character", "char", "C"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
            new BoxingType("java.lang.Double", "double", "D"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
            new BoxingType("java.lang.Float", "float", "F"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
            new BoxingType("java.lang.Integer", "int", "I"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
            new BoxingType("java.lang.Long", "long", "J"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
            new BoxingType("java.lang.Short", "short", "S") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    };
    
    /**
     * Finds the row whose wrapper or primitive name equals the type name, so Integer and int both
     * give the Integer row; any other type gives null.
     */
    private static BoxingType getBoxingType(IModelGeneralType type) {
        String sName = type.getName();
        for (int i = 0; i < _types.length; i++) {
            if (_types[i]._boxedTypeName.equals(sName) || _types[i]._unboxedTypeName.equals(sName)) {
                return _types[i];
            }
        }
        return null;
    }
    
    /**
     * Three-valued: TRUE for a wrapper name, FALSE for a primitive in the table, null for anything
     * else. Callers therefore compare with Boolean.TRUE or Boolean.FALSE instead of unboxing the
     * result.
     */
    public static Boolean isBoxed(IModelGeneralType type) {
        String sName = type.getName();
        for (int i = 0; i < _types.length; i++) {
            if (_types[i]._boxedTypeName.equals(sName)) {
                return true;
            } else if (_types[i]._unboxedTypeName.equals(sName)) {
                return false;
            }
        }
        return null;
    }
    
    /**
     * Only wrapper names convert; a primitive or unrelated type gives null. The primitive comes
     * from the type's own language dialect.
     */
    public static IModelGeneralType convertBoxedToUnboxedType(IModelGeneralType type) {
        String sName = type.getName();
        for (int i = 0; i < _types.length; i++) {
            if (_types[i]._boxedTypeName.equals(sName)) {
                return type.getLanguageDialect().findPrimitive(_types[i]._unboxedTypeName);
            }
        }
        return null;
    }
    
    /**
     * Only primitive names convert; the wrapper is looked up by its qualified name in
     * contextProject, and any other input gives null.
     */
    public static IModelGeneralType convertUnboxedToBoxedType(IModelGeneralType type, IModelProject contextProject) {
        String sName = type.getName();
        for (int i = 0; i < _types.length; i++) {
            if (_types[i]._unboxedTypeName.equals(sName)) {
                return contextProject.findGeneralType(_types[i]._boxedTypeName);
            }
        }
        return null;
    }
    
    /**
     * Only a wrapper-typed lvalue is rewritten; other expressions come back unchanged. For an
     * Integer variable x it appends tmp = x.intValue() and returns tmp, the primitive temporary.
     */
    public static ISimpleExpression unboxIfNecessaryWithLValueCreation(ISimpleExpression expression, IRWCfg parentGraph, SourceLocation sourceLocation, CfgBuilder builder, boolean bFullScopeLifeNeeded) {
        if (!(expression instanceof ILValue)) {
            return expression;
        }
        ILValue lValue = (ILValue) expression;
        IModelGeneralType type = lValue.getType();
        if (!Boolean.TRUE.equals(isBoxed(type))) {
            return expression;
        }
        
        BoxingType boxingType = getBoxingType(type);
        IModelGeneralType tempType = builder.getLanguageDialect().findPrimitive(boxingType._unboxedTypeName);
        
        // bFullScopeLifeNeeded chooses the builder's full-scope-life temporary over the ordinary
        // one.
        TemporaryVariable lhs = bFullScopeLifeNeeded ? builder.createTemporaryVariableWithFullScopeLife(tempType) : builder.createTemporaryVariable(tempType);  
        // The name comes from the temporary's primitive type, so int gives intValue, and the empty
        // signature "()" selects the no-argument overload.
        String sMethodName = lhs.getType().getName() + "Value"; //$NON-NLS-1$        
        parentGraph.append(ArtificialMethodCallCreator.createMethodCall(lValue, type,
                sMethodName, new ITyped[0], new String[0], lhs, sourceLocation, builder));

        
        return lhs;
    }
    
    /**
     * Turns a call into a declaration of tmp. The call now defines tmp, tmp joins the current
     * scope when that scope accepts new variables, and the DECLARATION flag is added. The cast
     * requires call to be a MethodCall.
     */
    public static void alterMethodCall(IMethodCall call, TemporaryVariable tmp, CfgBuilder builder) {
        call.getDescriptor().setDefinedVariable(tmp);
        
        VariableVisibilityScope scope = builder.getCurrentScope();
        if (scope instanceof ChangeableLocalScope) {
            ((ChangeableLocalScope)scope).addVariable(tmp);
        }
        
        ((MethodCall)call).setFlags(call.getFlags() | UCfeFlags.DECLARATION);
    }
    
    /**
     * Converts a wrapper-typed call or lvalue into the primitive lhs and returns lhs once the
     * appended code has written it; otherwise it returns expression, possibly replaced by a cast
     * temporary. For a long lhs and an Integer expression it appends tmp = expr.intValue() and
     * then lhs = (long) tmp.
     */
    public static IExpression unboxIfNecessary(ILValue lhs, IExpression expression, IRWCfg parentGraph, SourceLocation sourceLocation, CfgBuilder builder) {
        IModelGeneralType expressionType = null;
        if (expression instanceof IMethodCall) {
            expressionType = ((IMethodCall)expression).getTargetMethod().getReturnGeneralType();
        } else if (expression instanceof ILValue) {
            expressionType = ((ILValue)expression).getType();
        }
        
        // Acts only when lhs is a primitive in the table, so leftType below is never null.
        if (expressionType != null && Boolean.FALSE.equals(BoxedTypesUtil.isBoxed(lhs.getType()))) {
            BoxingType leftType = getBoxingType(lhs.getType());
            
            if (expression instanceof IMethodCall && (expressionType.isTypeParameter() || expressionType.isWildcard())) {
                // We assume that this is unbox-method-call after adapting parametric types.
                // replace parametric type with return type wrapper
                expressionType = expressionType.getProject().findGeneralType(leftType._boxedTypeName);
            }
            
            if(isBoxed(expressionType) == null && expressionType.isSimple()) {
                // expression of another simple type is cast to the boxed type of lhs
                expressionType = expressionType.getProject().findGeneralType(leftType._boxedTypeName);
                TemporaryVariable temp = builder.createTemporaryVariable(expressionType);
                // The cast constructor takes an ISimpleExpression, so expression must already be
                // one on this path.
                CastOperatorExpression cast = new CastOperatorExpression((ISimpleExpression)expression, expressionType);
                parentGraph.append(builder.createDefinition(temp, cast, true));
                expression = temp;
            }
            
            // Any remaining type that is not a wrapper, including primitives, leaves expression
            // unchanged.
            if (!Boolean.TRUE.equals(BoxedTypesUtil.isBoxed(expressionType))) {
                return expression;
            }
            
            BoxingType rightType = getBoxingType(expressionType);
            
            // A call is redirected to define a temporary, so the unboxing call gets an lvalue
            // receiver.
            if (expression instanceof IMethodCall) {
                TemporaryVariable tmp = builder.createTemporaryVariable(expressionType);
                alterMethodCall((IMethodCall) expression, tmp, builder);
                expression = tmp;
            }
            
            ILValue possibleCastLhs = lhs;
            
            // Rows are compared by identity, which works because getBoxingType returns the shared
            // table entries. When the wrappers differ, the value is first unboxed into a temporary
            // of the expression's own primitive.
            if (!leftType.equals(rightType)) {
                IModelGeneralType rightUnboxedType = builder.getLanguageDialect().findPrimitive(rightType._unboxedTypeName);
                possibleCastLhs = builder.createTemporaryVariable(rightUnboxedType, sourceLocation); 
            }
            
            String sMethodName = rightType._unboxedTypeName + "Value"; //$NON-NLS-1$ 
            
            parentGraph.append(ArtificialMethodCallCreator.createMethodCall((ILValue) expression, expressionType,
                sMethodName, new ITyped[0], new String[0], possibleCastLhs, sourceLocation, builder));
            
            // When a temporary was used, a cast to lhs's primitive completes the assignment.
            if (!lhs.equals(possibleCastLhs)) {
                IModelGeneralType leftUnboxedType = builder.getLanguageDialect().findPrimitive(leftType._unboxedTypeName);
                parentGraph.append(builder.createDefinition(lhs, 
                    new CastOperatorExpression(possibleCastLhs, leftUnboxedType), true, sourceLocation));
            }
            
            return lhs;
        }
        
        return expression;
    }
    
    /**
     * The type of an operator expression: boolean for a comparison, the type of the left operand for
     * a shift and otherwise the widest operand type, so int + double gives double.
     */
    static IModelGeneralType getOperatorExpressionType(OperatorExpression expression, CfgBuilder builder) {
        IModelGeneralType type = null;
        Operator operator = expression.getOperator();
        ISimpleExpression[] values = expression.getValues();
        // Relational operators always yield boolean, whatever the operand types.
        if (UOperator.isAnyOf(operator, UOperator.BINARY_RELATIONAL)) {
            type = builder.getLanguageDialect().getPrimitiveBoolean();
        } else {
            // Shifts consider only the first operand, so int >> long stays int; other operators
            // scan every operand.
            int count = UOperator.isAnyOf(operator, UOperator.LEFT_SHIFT.or(UOperator.RIGHT_SHIFT)) ? 1 : values.length;
            for (int i = 0; i < count; i++) {
                // Untyped operands are skipped and ties keep the earlier operand; the result is
                // null if no operand is typed.
                if (values[i] instanceof ITyped && (type == null
                        || ImplicitPrimitiveTypeConvertionUtil.getTypePosition(((ITyped)values[i]).getType())
                            > ImplicitPrimitiveTypeConvertionUtil.getTypePosition(type))) {
                    type = ((ITyped)values[i]).getType();
                }
            }
        }
        return type;
    }
    
    /**
     * Boxes a primitive expression into a wrapper lhs through Wrapper.valueOf. For an operator
     * expression the type is that of getOperatorExpressionType. Returns the expression
     * unchanged if either side is not a boxing candidate.
     */
    public static IExpression autoboxIfNecessary(ILValue lhs, IExpression expression, IRWCfg parentGraph, SourceLocation sourceLocation, CfgBuilder builder) {
        IModelGeneralType expressionType = null;
        // The type comes from the operator rule, the expression's own type, the call's return type
        // or the cast's target type, checked in that order.
        if (expression instanceof BinaryOperatorExpression || expression instanceof UnaryOperatorExpression) {
            expressionType = getOperatorExpressionType((OperatorExpression)expression, builder);
        } else if (expression instanceof ITyped){
            expressionType = ((ITyped)expression).getType();
        } else if (expression instanceof IMethodCall) {
            expressionType = ((IMethodCall)expression).getTargetMethod().getReturnGeneralType();
        } else if (expression instanceof CastOperatorExpression) {
            expressionType = ((CastOperatorExpression) expression).getTypeOperand();
        }
        
        // Acts only when the expression type is a primitive in the table, so rightType is never
        // null.
        if (expressionType != null && Boolean.FALSE.equals(BoxedTypesUtil.isBoxed(expressionType))) {
            BoxingType rightType = getBoxingType(expressionType);
            IModelGeneralType boxedType = null;
            
            // The replacement temporary receives the valueOf result and is returned, so callers
            // get back a different lvalue than they passed.
            if (lhs instanceof TemporaryVariable && (lhs.getType().isTypeParameter() || lhs.getType().isWildcard())) {
                // replace parametric type with the boxed type of the expression
                IModelGeneralType parametricType = lhs.getType().getProject().findGeneralType(rightType._boxedTypeName);
                lhs = builder.createTemporaryVariable(parametricType);
            }
            
            boxedType = lhs.getType();
            
            // For a simple lhs outside the table, the expression's own wrapper is used for valueOf
            // while lhs keeps its declared type.
            if (isBoxed(lhs.getType()) == null && lhs.getType().isSimple()) {
                boxedType = lhs.getType().getProject().findGeneralType(rightType._boxedTypeName);
            }
            
            // A primitive lhs or any other target that is not a wrapper leaves expression
            // unchanged.
            if (!Boolean.TRUE.equals(isBoxed(boxedType))) {
                return expression;
            }
            
            // valueOf needs a typed argument, so calls and operator expressions are first stored
            // in a temporary. Calls are redirected to define it; other expressions get an appended
            // definition.
            if (!(expression instanceof ITyped)) {
                TemporaryVariable tmp = builder.createTemporaryVariable(expressionType);
                if (expression instanceof IMethodCall) {
                    alterMethodCall((IMethodCall) expression, tmp, builder);
                } else {
                    parentGraph.append(builder.createDefinition(tmp, expression, true, sourceLocation));
                }
                expression = tmp;
            }
            
            BoxingType leftType = getBoxingType(boxedType);
            
            // When the wrappers differ, the primitive is cast to the target wrapper's primitive
            // first: an int going into a Long becomes tmp = (long) x followed by
            // Long.valueOf(tmp).
            if (!leftType.equals(rightType)) {
                IModelGeneralType leftUnboxedType = builder.getLanguageDialect().findPrimitive(leftType._unboxedTypeName);
                TemporaryVariable tmp = builder.createTemporaryVariable(leftUnboxedType, sourceLocation);
                parentGraph.append(builder.createDefinition(tmp,
                        new CastOperatorExpression((ITyped)expression, leftUnboxedType), true, sourceLocation));
                expression = tmp;
            }
            
            // The static call has no receiver, and the target row's descriptor picks the overload,
            // for example "(J)" for Long.
            parentGraph.append(ArtificialMethodCallCreator.createMethodCall(null,
                    boxedType, "valueOf", new ITyped[] {(ITyped)expression}, new String[] {leftType._signature}, lhs, sourceLocation, builder)); //$NON-NLS-1$
            
            return lhs;
        }
        
        return expression;
    }
    
    /**
     * A null lhs leaves expression unchanged. Boxing is tried first, and unboxing only if boxing
     * returned expression as it was. The result is expression when neither applied, otherwise the
     * lvalue the appended calls write.
     */
    public static IExpression boxIfNecessary(ILValue lhs, IExpression expression, IRWCfg parentGraph, SourceLocation sourceLocation, CfgBuilder builder) {
        if (lhs == null) {
            return expression;
        }
        
        IExpression autoboxExpression = autoboxIfNecessary(lhs, expression, parentGraph, sourceLocation, builder);
        
        if (!autoboxExpression.equals(expression)) {
            return autoboxExpression;
        }
        
        autoboxExpression = unboxIfNecessary(lhs, autoboxExpression, parentGraph, sourceLocation, builder);
        
        if (!autoboxExpression.equals(expression)) {
            return autoboxExpression; 
        }
        
        return expression;
    }
    
    /**
     * Ensures lhs ends up assigned. With no conversion, the expression is promoted to lhs's type
     * and assigned directly. If a conversion wrote into a replacement temporary, lhs is assigned
     * from it. If the conversion wrote lhs itself, nothing more is appended.
     */
    public static void boxIfNecessaryAlwaysAttachDefinition(ILValue lhs, IExpression expression, IRWCfg parentGraph, 
            SourceLocation sourceLocation, CfgBuilder builder, boolean bIsDeclaration) {
        IExpression boxedExpression = BoxedTypesUtil.boxIfNecessary(
                lhs, expression, parentGraph, sourceLocation, builder);
        if (boxedExpression.equals(expression)) {
            
            expression = ImplicitPrimitiveTypeConvertionUtil.promoteExpressionTypeIfNeeded(lhs.getType(), 
                    expression, parentGraph, sourceLocation, builder);
            
            parentGraph.append(builder.createDefinition(lhs, expression, bIsDeclaration, sourceLocation));
        } else if (!boxedExpression.equals(lhs)) {
            parentGraph.append(builder.createDefinition(lhs, boxedExpression, bIsDeclaration, sourceLocation));
        }
    }
    
    /**
     * True when one type is primitive and the other is simple, a type parameter or a wildcard,
     * checked in both orders.
     */
    public static boolean shouldBox(IModelGeneralType type0, IModelGeneralType type1) {
        if (type0.isPrimitive() && (type1.isSimple() || type1.isTypeParameter() || type1.isWildcard())) {
            return true;
        }
        
        if (type1.isPrimitive() && (type0.isSimple() || type0.isTypeParameter() || type0.isWildcard())) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Matches a static valueOf declared on a table type that returns that row's wrapper and takes
     * exactly one parameter named as its primitive. Integer.valueOf(int) matches;
     * Integer.valueOf(String) does not.
     */
    public static boolean isThisAutoboxingMethodCall(IMethodCall call) {
        IModelMethod targetMethod = call.getTargetMethod();
        
        IModelType type = targetMethod.getDeclaringType();
        // A method without a declaring type is never treated as a conversion call.
        if (type == null) {
            return false;
        }
        BoxingType boxingType = getBoxingType(type.toGeneralType());
        if (boxingType == null) {
            return false;
        }
        
        if (!"valueOf".equals(targetMethod.getName())) { //$NON-NLS-1$
            return false;
        }
        
        if (!boxingType._boxedTypeName.equals(targetMethod.getReturnGeneralType().getName())) {
            return false;
        }
        
        String[] aParameterNames = targetMethod.getParameterGeneralTypeNames();
        if (aParameterNames.length == 1 && boxingType._unboxedTypeName.equals(aParameterNames[0])) { 
            if (!UFlags.isStatic(targetMethod.getFlags())) { 
                return false;
            }
            return true;
        }
        
        return false;
    }
    
    /**
     * Matches the no-argument Value method of a wrapper that returns its own primitive.
     * Integer.intValue matches; Integer.longValue does not, because the name must agree with the
     * Integer row.
     */
    public static boolean isThisUnboxingMethodCall(IMethodCall call) {
        IModelMethod targetMethod = call.getTargetMethod();
        
        IModelType type = targetMethod.getDeclaringType();
        if (type == null) {
            return false;
        }
        BoxingType boxingType = getBoxingType(type.toGeneralType());
        if (boxingType == null) {
            return false;
        }
        
        // the declaring type must be the boxed one
        if (!boxingType._boxedTypeName.equals(type.toGeneralType().getName())) { 
            return false;
        }
        
        String sMethodName = boxingType._unboxedTypeName + "Value"; //$NON-NLS-1$ 
        if (!sMethodName.equals(targetMethod.getName())) { 
            return false;
        }
        
        if (!boxingType._unboxedTypeName.equals(targetMethod.getReturnGeneralType().getName())) {
            return false;
        }
        
        if (targetMethod.getParameterGeneralTypeNames().length != 0) {
            return false;
        }
        
        return true;
    }
}
