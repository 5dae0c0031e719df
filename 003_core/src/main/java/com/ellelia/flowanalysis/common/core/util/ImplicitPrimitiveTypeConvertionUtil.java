/*
 * Inserts Java's implicit numeric widening into a control-flow graph that is being built. Given an
 * expression and the type its value must end up as, it finds the expression's own type and asks
 * implicitPromotionNeeded, which ranks types through getTypePosition. If widening is needed, it
 * appends a cast definition to the parent graph and returns the variable that holds the cast
 * result. Integer constants headed for a floating type are rewritten as decimal constants instead,
 * other constants are returned unchanged, and every dialect other than "java" gets the input back
 * untouched.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.DecimalConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.math.BigDecimal;

public class ImplicitPrimitiveTypeConvertionUtil {
    
    public static IExpression promoteExpressionTypeIfNeeded (IModelGeneralType resultType, IExpression expressionToPromote, 
            IRWCfg parentGraph, SourceLocation sourceLocation, CfgBuilder builder) {
        
        // Widening rules are only applied for the Java dialect; any other dialect id returns the
        // expression as given.
        if (!"java".equals(builder.getLanguageDialect().getId())) {
            return expressionToPromote;
        }
        
        // toCheckType stays null for an expression that is none of the kinds below, and such an
        // expression is returned unchanged at the next check.
        IModelGeneralType toCheckType = null;
        if (expressionToPromote instanceof BinaryOperatorExpression || expressionToPromote instanceof UnaryOperatorExpression) {
            // For operator expressions the type that the operator gives decides whether widening is
            // needed.
            toCheckType = BoxedTypesUtil.getOperatorExpressionType((OperatorExpression)expressionToPromote, builder);
        } else if (expressionToPromote instanceof CastOperatorExpression) {
            // A cast expression's own type is the type it casts to.
            toCheckType = ((CastOperatorExpression)expressionToPromote).getTypeOperand();
        } else if (expressionToPromote instanceof IMethodCall) {
            // A call is typed by the declared return type of its target method.
            toCheckType = ((IMethodCall)expressionToPromote).getTargetMethod().getReturnGeneralType();  
        } else if (expressionToPromote instanceof ITyped) {
            toCheckType = ((ITyped)expressionToPromote).getType();
        }
        
        if (toCheckType == null || resultType == null || !implicitPromotionNeeded(resultType, toCheckType)) {
            return expressionToPromote;
        }
        
        // Example: IntegerConstant 5 with a double result type yields DecimalConstant 5.0 through
        // doubleValue(); no temporary variable or graph definition is created.
        if (expressionToPromote instanceof IntegerConstant && UModelGeneralType.isFloatingPointType(resultType)) {
            // integer constant assigned to a floating point type becomes a decimal constant
            return DecimalConstant.get(resultType, BigDecimal.valueOf(((IntegerConstant) expressionToPromote).getValue().doubleValue()));
        }
        
        if (expressionToPromote instanceof Constant) {
            return expressionToPromote;
        }
        ILValue ret = null;
        // The cast below takes an ISimpleExpression, so an expression that is not ITyped, such as
        // an operator or call, is first routed through tmp2, which has the expression's own type.
        if (!(expressionToPromote instanceof ITyped)) {
            // store the expression in a temporary variable of its own type first
            TemporaryVariable tmp2 = builder.createTemporaryVariable(toCheckType);
            // For a call, ret is the call's existing defined variable, so after the call is
            // altered with tmp2 the original target still ends up holding the widened value.
            if (expressionToPromote instanceof IMethodCall) {
                // ex. short var = methodCall();
                ret = ((IMethodCall) expressionToPromote).getDefinedVariable();
                BoxedTypesUtil.alterMethodCall((IMethodCall) expressionToPromote, tmp2, builder);
            } else {
                // Other expressions get a fresh result-type temporary, and tmp2's definition is
                // appended before the cast definition so that the cast reads an assigned value.
                ret = builder.createTemporaryVariable(resultType);
                parentGraph.append(builder.createDefinition(tmp2, expressionToPromote, true, sourceLocation));
            }
            expressionToPromote = tmp2; // only ITyped expressions

        } else {
            ret = builder.createTemporaryVariable(resultType);
        }
        // Appends ret = (resultType) expression after any tmp2 definition; the returned ret
        // replaces the original expression at the caller.
        parentGraph.append(builder.createDefinition(ret, 
                new CastOperatorExpression((ISimpleExpression)expressionToPromote, resultType), true, sourceLocation));
        return ret;
    }
  
    /**
     * Works on the ranks from getTypePosition. Example: a long result (4) from an int (3) gives
     * true, while an int result from a long gives false, so narrowing is never inserted. A char
     * (0) to int (3) or wider gives true, a char to short (2) gives false, and any non-primitive
     * (-1) gives false.
     */
    private static boolean implicitPromotionNeeded (IModelGeneralType resultType, IModelGeneralType toCheckType) {
        int resultPos = getTypePosition(resultType);
        int toCheckPos = getTypePosition(toCheckType);
        
        if (resultPos > 0 && toCheckPos > 0) {
            // resultType and ToCheckType are Primitive numeric types
            return resultPos > toCheckPos; 
        }
        if (toCheckPos == 0 && resultPos > 2) { 
            // toCheckType is primitive char, promoted to int or wider
            return true;
        }
        return false;
    }
    
    /**
     * Ranks the numeric primitives from byte 1 up to double 6. char sits apart at 0 because it
     * only widens to int or wider, and boolean, any other primitive name and every reference type
     * get -1.
     */
    static int getTypePosition(IModelGeneralType type) {
        if (!type.isPrimitive()) {
            return -1;
        }
        switch (type.getName()) {
            case "byte" : return 1;
            case "short" : return 2;
            case "int" : return 3;
            case "long" : return 4;
            case "float" : return 5;
            case "double" : return 6;
            case "char" : return 0; 
            default : return -1;
        }
    }
}
