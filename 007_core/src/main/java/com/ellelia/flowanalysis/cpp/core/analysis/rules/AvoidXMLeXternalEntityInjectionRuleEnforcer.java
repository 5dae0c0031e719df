/*
 * Reports a parser object that reaches a parse call on a simulated path without first being set up
 * by a setter call with the required value. At each method exit, three matchers are tried in a
 * fixed order on the same call. A matched parser constructor starts tracking the new object's
 * region in an empty tracked set. A matched setter call with the correct arguments clears the set
 * that holds the configured region. A matched parse call on a region still held by a tracked set
 * raises a violation. Tracked sets live in the RuleState, so tracking carries across method exits
 * on one path.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.rules.CorrectValuesConstraintResolver;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.CorrectValueMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.LValueBooleanConstraint;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;

public class AvoidXMLeXternalEntityInjectionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
    /**
     * A two-argument setter counts as correct only when its first argument is a GlobalVariable
     * whose getName() equals this string exactly and the boolean argument also checks out.
     */
    private final static String _SET_FEATURE_FIRST_PARAM_CORRECT_VALUE = "fgXercesDisableDefaultEntityResolution";
    /**
     * Key under which a tracked set stores the path size minus one at the point the parser was
     * constructed; it is read back as an Integer and passed to violateAndContinueFlow when a
     * violation is reported.
     */
    private final static String _NO_OF_MITTED_ELEMENTS = "noOfOmittedElements";
    /**
     * Matches setter calls under the SETTER_THIS aspect; the affected region is the object being
     * configured, which is looked up in the tracked sets.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _setterFunctionThisMatcher;
    /**
     * Built from CORRECT_VALUE_MODEL by a separate CorrectValuesConstraintResolver build; its
     * descriptor supplies the boolean constraint that isBooleanValueCorrect compares against.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _setterFunctionCorrectBooleanValueMatcher;
    /**
     * A non-null descriptor from this matcher means the setter takes a leading first-value
     * argument, which moves the checked boolean from parameter index 0 to index 1.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _setterFunctionForSAX2XMLReaderFirstValueMatcher;
    private final IMethodCallMatcher<ModelMethodDescriptor> _parserConstructorMatcher;
    private final IMethodCallMatcher<ModelMethodDescriptor> _parserFunctionParamMatcher;

    /**
     * The four aspect matchers come from one model build and the correct-value matcher from a
     * second build; both builds receive the same model stream wrapped in a one-element array.
     */
    protected AvoidXMLeXternalEntityInjectionRuleEnforcer(InputStream model, ParameterizableMap parameters,
                                                          IRuleDescriptor descriptor) {
        super(parameters, descriptor);
        // Each interpreter ties a ModelAspectId to a string key; getModeler below looks up
        // modelers by the same ids, so an aspect added here needs its own matcher field to be
        // used.
        IModelInterpreter[] aModelInterpreters = new IModelInterpreter[] {
                new SimpleModelAspectInterpreter(ModelAspectId.SETTER_THIS, "setterFunctionThis"), //$NON-NLS-1$

                new SimpleModelAspectInterpreter(ModelAspectId.SETTER_PARAM, "setterFunctionValue"), //$NON-NLS-1$
                new SimpleModelAspectInterpreter(ModelAspectId.PARSER_OBJECT, "parserObject"), //$NON-NLS-1$
                new SimpleModelAspectInterpreter(ModelAspectId.PARSER_CTOR, "parserCtor"),//$NON-NLS-1$

        };
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model },
                aModelInterpreters);
        _setterFunctionThisMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.SETTER_THIS));
        _setterFunctionForSAX2XMLReaderFirstValueMatcher = new MethodCallMatcher(
                builder.getModeler(ModelAspectId.SETTER_PARAM));
        _parserFunctionParamMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.PARSER_OBJECT));
        _parserConstructorMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.PARSER_CTOR));

        IModelersBuilder<ModelMethodDescriptor> modelBuilder = new CorrectValuesConstraintResolver()
                .getModelersBuilder(new InputStream[] { model });
        _setterFunctionCorrectBooleanValueMatcher = new MethodCallMatcher(
                modelBuilder.getModeler(ModelAspectId.CORRECT_VALUE_MODEL));
    }

    @Override
    protected ViolationDetector createViolationDetector(RuleState state) {
        // A new detector is made for each RuleState, so the tracked sets it fills and clears
        // belong to that state.
        return new AvoidXMLeXternalEntityInjectionViolationDetector(state);
    }

    /**
     * Runs the per-element checks for this rule on top of the path traversal that starts at each
     * method leader.
     */
    private final class AvoidXMLeXternalEntityInjectionViolationDetector extends
            TraverseAllPathsBeginWithMethodLeaderViolationDetector {

        protected AvoidXMLeXternalEntityInjectionViolationDetector(RuleState ruleState) {
            super(ruleState);
        }

        @Override
        public void postSimulation(IPathElement element) {
            // The superclass runs first so that its own bookkeeping is done before this rule reads
            // the state.
            super.postSimulation(element);
            RuleState ruleState = getState();
            // Only method exits are handled, so each call is judged after its simulation, when the
            // regions it affects are known.
            if (element instanceof MethodExit) {
                MethodExit methodExit = (MethodExit) element;
                final IMethodCall methodCall = methodExit.getMethodCall();
                final IModelMethod targetMethod = methodCall.getTargetMethod();
                // Constructor step: the region the parser object ends up in is where tracking
                // begins.
                UAffectedElement.invokeActionOnAffectedElement(_parserConstructorMatcher, methodCall, getState(),
                        new AbstractAffectedElementListener() {

                            @Override
                            public void performAction(ISimpleExpression affecedExpression, Region targetRegion) {
                                // Takes the first empty set; a set emptied earlier by
                                // clearTrackedSetWithRegion can be reused here.
                                TrackedSet  trackedSet =ruleState.getFirstEmptyTrackedSet();
                                trackedSet.add(targetRegion);
                                // For example, with 5 elements on the path when the constructor
                                // exit is seen, 4 is stored.
                                trackedSet.addValue(_NO_OF_MITTED_ELEMENTS, getPath().getSize()-1);
                            }
                        });

                UAffectedElement.invokeActionOnAffectedElement(_setterFunctionThisMatcher, methodCall, ruleState,
                        new AbstractAffectedElementListener() {

                            @Override
                            public void performAction(ILValue affecedExpression, Region targetRegion) {
                                // Both descriptors are looked up for the same call and target
                                // method in the current simulation state; either may be null when
                                // the model has no entry for that call.
                                ModelMethodDescriptor booleanValueDescriptor = _setterFunctionCorrectBooleanValueMatcher
                                        .getAssociatedObject(methodCall, targetMethod, ruleState.getSimulationState());
                                ModelMethodDescriptor firstValueDescriptor = _setterFunctionForSAX2XMLReaderFirstValueMatcher
                                        .getAssociatedObject(methodCall, targetMethod, ruleState.getSimulationState());
                                // Index 0 covers a one-argument setter; for a setter matched by
                                // the first-value model, the boolean is parameter 1 and the first
                                // value is checked by name.
                                int paramIndex = 0;
                                if (firstValueDescriptor != null) {
                                    paramIndex = 1;
                                    ISimpleExpression firstValueExpression = UAffectedElement
                                            .getAffectedElements(firstValueDescriptor, methodCall, ruleState).get(0);
                                    // A first argument that is not a GlobalVariable, or one with a
                                    // different name, leaves the tracked set untouched even if the
                                    // boolean is right.
                                    if (firstValueExpression instanceof GlobalVariable) {
                                        GlobalVariable globalVariable = (GlobalVariable) firstValueExpression;
                                        if (_SET_FEATURE_FIRST_PARAM_CORRECT_VALUE.equals(globalVariable.getName())) {
                                            if (isBooleanValueCorrect(booleanValueDescriptor, methodCall, paramIndex)) {
                                                clearTrackedSetWithRegion(ruleState, targetRegion);
                                            }
                                        }
                                    }
                                } else if (isBooleanValueCorrect(booleanValueDescriptor, methodCall, paramIndex)) {
                                    clearTrackedSetWithRegion(ruleState, targetRegion);
                                }
                            }
                        });

                // Parse step: this runs after the setter step, so a call matched by both matchers
                // is checked only after any clearing it causes.
                UAffectedElement.invokeActionOnAffectedElement(_parserFunctionParamMatcher, methodCall, ruleState,
                        new AbstractAffectedElementListener() {

                            @Override
                            public void performAction(ILValue affecedExpression, Region targetRegion) {
                                // Null means no tracked set holds this region, so nothing is
                                // reported.
                                TrackedSet  trackedSet =ruleState.getFirstContainsTrackedSet(targetRegion);
                                if(trackedSet!=null){
                                    String sPresentation = UExpressionDumper.getPresentationForExpression(getPath(), affecedExpression);
                                    // The value stored by the constructor step was an int,
                                    // autoboxed, so the cast back to Integer matches it.
                                    int noOfOmittedElements = (Integer)trackedSet.getValue(_NO_OF_MITTED_ELEMENTS);
                                    // Only the first error pattern is used, filled with the
                                    // printed form of the affected expression on the current path.
                                    violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                                            new Object[] { sPresentation }), noOfOmittedElements);
                                }
                            }
                        });
            }
        }

        /**
         * Clears only the first tracked set that contains the region; if none does, nothing
         * changes, and any further sets holding the same region are left as they are.
         */
        void clearTrackedSetWithRegion(RuleState state, Region region) {
            TrackedSet trackedSet = state.getFirstContainsTrackedSet(region);
            if (trackedSet != null) {
                trackedSet.clear();
            }
        }

        /**
         * Returns true only when the descriptor is a CorrectValueMethodDescriptor, its first
         * affected element is a BooleanConstant, the constraint at the given index is an
         * LValueBooleanConstraint, and the two boolean values are equal. A null descriptor or any
         * other shape gives false. For example, with a constraint of true and a call that passes
         * false, the result is false and the parser stays tracked.
         */
        boolean isBooleanValueCorrect(ModelMethodDescriptor descriptor, IMethodCall methodCall, int booleanParamIndex) {
            if (descriptor instanceof CorrectValueMethodDescriptor) {
                CorrectValueMethodDescriptor correctValueDescriptor = (CorrectValueMethodDescriptor) descriptor;
                ISimpleExpression expression = UAffectedElement
                        .getAffectedElements(correctValueDescriptor, methodCall, getState()).get(0);
                if (expression instanceof BooleanConstant) {
                    BooleanConstant booleanConstant = (BooleanConstant) expression;
                    ILValueConstraint ilValueConstraint = correctValueDescriptor
                            .getParameterConstraint(booleanParamIndex);
                    if (ilValueConstraint instanceof LValueBooleanConstraint) {
                        LValueBooleanConstraint constraintBoolean = (LValueBooleanConstraint) ilValueConstraint;
                        if (constraintBoolean.getBooleanValue() == booleanConstant.getValue()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }
}
