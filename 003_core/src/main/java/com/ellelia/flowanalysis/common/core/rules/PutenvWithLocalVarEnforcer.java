/*
 * Flags calls matched by a putenv model whose argument is tracked as local storage. After each
 * simple assignment, the detector tracks two kinds of region. One is the region of a local
 * variable given an unknown or constant value. The other is the region of a non-local lvalue
 * assigned the address of a local. Before each method is entered, it looks up the call in the
 * putenv model and reports any affected lvalue argument whose region is in the default tracked
 * set. Both hooks share that set through the rule state, so an assignment must be simulated on the
 * path before the call for it to count.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;

public class PutenvWithLocalVarEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

    /**
     * Built from the single putenv aspect of the model stream; a non-null result from
     * getAssociatedObject is what marks a call as matched in preSimulation.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> putenvMatcher;

    public PutenvWithLocalVarEnforcer(InputStream model, ParameterizableMap parameters, IRuleDescriptor md) {
        super(parameters, md);

        // Only one aspect, keyed "string" in the model, is interpreted, and the builder serves its
        // modeler under the same aspect id.
        IModelInterpreter[] aModelInterpreters = new IModelInterpreter[] {
            new SimpleModelAspectInterpreter(ModelAspectId.PUTENV_MODEL_STRING, "string") };
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[]{model},
            aModelInterpreters);

        this.putenvMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.PUTENV_MODEL_STRING));
    }

    /**
     * Each rule state gets its own detector, so the tracked regions live in that state's tracked
     * set.
     */
    @Override
    protected ViolationDetector createViolationDetector(RuleState ruleState) {
        return new PutenvWithLocalVarViolationDetector(ruleState);
    }

    @Override
    public IPresentationProvider getPresentationProvider(final IViolation violation) {
        return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null);
    }
    

    private class PutenvWithLocalVarViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

        protected PutenvWithLocalVarViolationDetector(RuleState ruleState) {
            super(ruleState);
        }

        @Override
        public void postSimulation(IPathElement element) {
            // Super runs first so the simulation state already holds this assignment when the
            // region is looked up.
            super.postSimulation(element);
            if (element instanceof ISimpleAssignment) {
                ISimpleAssignment setting = (ISimpleAssignment) element;
                ILValue lvalue = setting.getDefinedVariable();
                IExpression value = setting.getDefiningExpression();
                // Case one: a local variable receives an unknown value or a constant, and the
                // local's own region is tracked; e.g. buf = constant tracks the region of buf.
                if (lvalue instanceof LocalVariable) {
                    if (value instanceof UnknownValueProvider || value instanceof Constant) {
                        Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), lvalue);
                        getState().getDefaultTrackedSet().add(region);
                    }
                } else {
                    // Case two: a non-local lvalue receives the address of a local, as in p =
                    // &buf; here the region of p, not of buf, is tracked, so a later call passing
                    // p is caught.
                    if (value instanceof UnaryOperatorExpression) {
                        UnaryOperatorExpression operatorExpr = (UnaryOperatorExpression) value;
                        if (operatorExpr.getOperator() == UnaryOperator.ADDRESS) {
                            // Only the first operand of the address operator is inspected.
                            ISimpleExpression expr = operatorExpr.getValues()[0];
                            if (expr instanceof LocalVariable) {
                                Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), lvalue);
                                getState().getDefaultTrackedSet().add(region);
                            } 
                        }
                    }
                    
                }
            }
        }

        @Override
        public boolean preSimulation(IPathElement element) {
            // The check runs before super, so it sees the state as it stands when the call is
            // entered.
            if (element instanceof MethodEntering) {
                PathSimulationState state = getPath().getSimulationState();
                MethodEntering methodEntering = (MethodEntering) element;        
                IMethodCall methodCall = methodEntering.getMethodCall();           
                IMethodDescriptor methodPutenvDescriptor = (IMethodDescriptor) putenvMatcher.getAssociatedObject(
                        methodCall, methodEntering.getTargetMethod(), state);
                // A null descriptor means the call is not in the model and nothing is checked.
                if(methodPutenvDescriptor != null){
                    // UAffectedElement picks the call arguments that the descriptor marks as
                    // affected.
                    for (ISimpleExpression parameter : UAffectedElement.getAffectedElements(methodPutenvDescriptor,
                            methodCall, getState())) {

                        // Only lvalue arguments have a region here; constants or other expressions
                        // passed directly are never reported.
                        if (parameter instanceof ILValue) {
                            Region region = USimulationStateReading.getRegion(state, (ILValue) parameter);
                            if (getState().getDefaultTrackedSet().contains(region)) {
                                // The first error pattern is used as it stands, with the parameter
                                // as the point shown, and simulation continues, so one call can
                                // yield one report per tracked argument.
                                violateAndContinueFlow(getDescriptor().getErrorMessagePatterns()[0], parameter);
                            }
                        }
                    }
                }
            }
            return super.preSimulation(element);
        }
    }

}
