package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.cfg.dumper.ExpressionDumper;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.State;

/**
 * Dumps expressions into Presentation based on the simulation state from given position.
 *
 */
public class UExpressionDumper {

    /**
     * @see #getPresentationForExpression(FlowPath, IExpression, PathValueDumper)
     * 
     * @param path The flow path. 
     * @param expression The expression to dump.
     * @return A non-null string.
     */
    public static String getPresentationForExpression(FlowPath path, IExpression expression) {
        
        return getPresentationForExpression(path, expression, null);
    
    }
    
    /**
     * Renders a cast as "(Type)operand"; an operand whose text holds a space is wrapped in
     * parentheses so the cast visibly binds to the whole of it, e.g. "(int)(a + b)" rather than
     * "(int)a + b".
     */
    private static void addPresentationForCast(FlowPath thePath, CastOperatorExpression theExpression, 
        StringBuilder theDump)
    {
        theDump.append("(");
        theDump.append(theExpression.getTypeOperand().toString());
        theDump.append(")");

        // Only the first value is the cast operand; the type comes from getTypeOperand, not from
        // the values array.
        String sCastExpression = getPresentationForExpression(thePath, theExpression.getValues()[0]);
        if (sCastExpression.contains(" ")) {
            theDump.append("(").append(sCastExpression).append(")");
        } else {
            theDump.append(sCastExpression);
        }
    }

    /**
     * Every binary expression is fully parenthesized, so nested operands keep their grouping
     * without consulting operator precedence, e.g. "((a + b) * c)".
     */
    private static void addPresentationForBinary(FlowPath thePath,
                                        BinaryOperatorExpression theExpression,
                                        StringBuilder theDump)
    {
        theDump.append("(");        
        theDump.append(getPresentationForExpression(thePath, theExpression.getValues()[0]));
        theDump.append(" ");
        theDump.append(theExpression.getOperator().toString());
        theDump.append(" ");
        theDump.append(getPresentationForExpression(thePath, theExpression.getValues()[1]));
        theDump.append(")");        
    }

    /**
     * Constructors print as "new Name(...)" without a target; for other calls the target prefix
     * and dot are left out when the target renders as an empty string.
     */
    private static void addPresentationForMethodCall(FlowPath thePath, IMethodCall theCall, StringBuilder theDump) {
        IExpression targetObject = theCall.getTargetObject();
        if (theCall.getTargetMethod().isConstructor()) {
            theDump.append("new").append(" ");
        } else if (targetObject != null) {
            String sTargetObjectValue = getPresentationForExpression(thePath, targetObject);
            if (sTargetObjectValue != null && sTargetObjectValue.length() > 0) {
                theDump.append(sTargetObjectValue).append('.');
            }
        }
        
        theDump.append(theCall.getTargetMethod().getName());
        theDump.append('('); 
        ISimpleExpression[] aParameters = theCall.getParameters();
        if (aParameters.length > 0) {
            // Each parameter is prefixed with a comma and the leading comma is dropped by
            // substring(1), so two parameters give "x,y" with no trailing separator.
            StringBuilder sbParams = new StringBuilder(aParameters.length * 3);
            for (int i = 0; i < aParameters.length; i++) {
                sbParams.append(',').append(getPresentationForExpression(thePath, aParameters[i]));
            }
            theDump.append(sbParams.substring(1));
        }
        theDump.append(')');        
    }
    
    /**
     * Null from the simple dumper becomes "unknown" so callers always receive a non-null string.
     */
    private static String getPresentationForSimpleExpression(FlowPath thePath, ISimpleExpression theExpression, 
        PathValueDumper dumperCallback) 
    {
        String sPresentation = SimpleExpressionDumper.getPresentationForExpression(thePath, theExpression, 
            dumperCallback);
        
        if(sPresentation == null) {
            return "unknown";
        }
        
        State state = thePath.getState();
        // Dereference marks are added only for l-values under a RuleState; the single-deref check
        // wins if a region is flagged for both.
        if (theExpression instanceof ILValue && state instanceof SimulationBasedRuleEnforcer.RuleState) {
            SimulationBasedRuleEnforcer.RuleState ruleState = (SimulationBasedRuleEnforcer.RuleState) state;
            Region region = USimulationStateReading.getRegion(thePath.getSimulationState(), (ILValue) theExpression);
            if (region != null && ruleState.isRegionWaitForPointerDeref(region)) {
                sPresentation = ExpressionDumper.dumpPointerDeref(sPresentation);
            } else if(region != null && ruleState.isRegionWaitForDoublePointerDeref(region)) {
                // A region awaiting a double dereference gets the marker applied twice, once per
                // pointer level.
                sPresentation = ExpressionDumper.dumpPointerDeref(ExpressionDumper.dumpPointerDeref(sPresentation));
            }
        }
        
        return sPresentation;
    }

    /**
     * Creates Presentation of the given expression, based on the simulation state from given position and depending
     * on the runtime values of given expression as obtained from the given simulation state.
     * When the expression is a "basic" expression like IVariable, IIntegerWrapper, a simple string will be built based
     * on the runtime value of the expression. In the case when the expression is not "basic" its
     * resolution will include resolution of all the parts of the expression.
     *
     * @param path The flow path.
     * @param expression the expression to be analysed - e.g. a ILValue with a known problem in its simulation value
     * @param dumper Dumper of PathValue
     * @return A non-null string.
     */
    public static String getPresentationForExpression(FlowPath path, IExpression expression, PathValueDumper dumper)
    {
        // A null expression yields "unknown", keeping the non-null return contract; the same holds
        // when the dumper callback is absent.
        if(expression == null) {
            return "unknown";
        }

        // Simple expressions take the state-aware path; composite ones below recurse into their
        // parts, and recursion passes no dumper callback to nested parts.
        if (expression instanceof ISimpleExpression) {
            return getPresentationForSimpleExpression(path, (ISimpleExpression)expression, dumper);
        }

        StringBuilder sbResult = new StringBuilder();
        if (expression instanceof CastOperatorExpression) {
            addPresentationForCast(path, (CastOperatorExpression)expression, sbResult);
            
        } else if(expression instanceof UnaryOperatorExpression) {
            UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression)expression;
            sbResult.append(unaryExpression.getOperator().toString());
            sbResult.append(getPresentationForExpression(path, unaryExpression.getValues()[0]));

        } else if(expression instanceof BinaryOperatorExpression) {
            addPresentationForBinary(path, (BinaryOperatorExpression)expression, sbResult);
            
        } else if(expression instanceof IMethodCall) {
            addPresentationForMethodCall(path, (IMethodCall)expression, sbResult);
        } else {
            // Unrecognized expression kinds fall back to their own toString.
            sbResult.append(expression.toString());
        }
        
        return sbResult.toString();        
    }
}
