/*
 * Enforces the negative-parameter rule by walking every path from a method's start and checking
 * each call against models loaded from the given streams. After each element is simulated, the
 * detector tags regions filled by calls modelled as possibly returning a negative value. It
 * carries that tag across single-operand casts. At calls whose modelled parameters must be
 * non-negative, it reports a violation when the argument is a negative integer constant or a
 * region judged dangerous. Tags live in the rule state's tracked sets, keyed by a method name, a
 * constant's text and a casted-value flag, so later calls on the same path can see them.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.rules.CorrectValuesConstraintResolver;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Iterator;

public class CppNegativeParamRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

    /**
     * Matches calls whose return value the models mark as possibly negative; the regions these
     * calls affect are tagged with the called method's name.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _negativeReturnerMatcher;
    /**
     * Matches calls whose parameters the models require to be non-negative; these calls are the
     * only places where violations are reported.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _nonNegativeParamMatcher;
    /**
     * Matches calls that carry correct-value constraints; when any of them can be broken at a
     * call, the lvalue check at that call is skipped.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _correctValueMatcher;

    /**
     * A region with no returner tag counts as dangerous when this at-least-zero constraint is
     * reported broken.
     */
    private final LValueSimpleConstraint _gratherThanOrEqualZero = new LValueSimpleConstraint(LValueSimpleConstraint.SimpleConstraintType.GREATER_THAN_OR_EQUAL,
                                                                                              BigInteger.ZERO);
    /**
     * A region tagged by a negative-returning call stays dangerous unless this equal-to-minus-one
     * constraint is reported broken.
     */
    private final LValueSimpleConstraint _equalMinusOne = new LValueSimpleConstraint(LValueSimpleConstraint.SimpleConstraintType.EQUAL, BigInteger.valueOf(-1));

    public CppNegativeParamRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream[] modelStreams) {
        super(parameters, descriptor);
        {
            final IModelInterpreter paramInterpreter = new SimpleModelAspectInterpreter(ModelAspectId.NONNEGATIVE_PARAMS, "non-negative");
            final IModelInterpreter returnInterpreter = new SimpleModelAspectInterpreter(ModelAspectId.NEGATIVE_RETURN, "neg-return");
            // One model build over the streams yields both the non-negative parameter aspect and
            // the negative return aspect, chosen by the interpreters' tags.
            final IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(modelStreams, new IModelInterpreter[] { paramInterpreter, returnInterpreter });
            _nonNegativeParamMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.NONNEGATIVE_PARAMS));
            _negativeReturnerMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.NEGATIVE_RETURN));

            // The correct-value models are resolved separately from the same stream array.
            final IModelersBuilder<ModelMethodDescriptor> modelBuilder = new CorrectValuesConstraintResolver().getModelersBuilder(modelStreams);
            _correctValueMatcher = new MethodCallMatcher(modelBuilder.getModeler(ModelAspectId.CORRECT_VALUE_MODEL));
        }
    }

    @Override
    public IPresentationProvider getPresentationProvider(IViolation violation) {
        // The shown path starts at the violation's beginning element, and the important points and
        // per-element comments come straight from the violation, so comments added in violate
        // appear in the presentation.
        return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), violation.getBeginning().getPathElement(), null, violation.getComments());
    }

    protected ViolationDetector createViolationDetector(RuleState state) {
        // Each rule state gets its own detector, which reads and writes that state's tracked sets.
        return new CppNegativeParamRuleVD(state);
    }

    /**
     * Violation detector for the negative parameter rule.
     */
    private class CppNegativeParamRuleVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

        /**
         * Key whose presence, with an empty value, marks a tracked set as holding the target of a
         * cast from a dangerous value.
         */
        private static final String _CASTED_IS_VALUE_DANGEROUS = "castedValueIsDangerous"; //$NON-NLS-1$

        /**
         * Key under which a negative constant's text, such as "-1", is stored so that a later
         * report can quote it.
         */
        private static final String _INTEGER_CONST_VALUE = "integerConstValue"; //$NON-NLS-1$

        /**
         * Key under which the name of the method that may return a negative value is stored.
         */
        private static final String _SUSPICIOUS_METHOD = "suspiciousMethod"; //$NON-NLS-1$

        /**
         * @param ruleState
         *            content in the simulation state.
         */
        private CppNegativeParamRuleVD(RuleState ruleState) {
            super(ruleState);
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void postSimulation(IPathElement element) {
            // The base class runs first, so region values and tracked sets already reflect this
            // element before casts and calls are examined.
            super.postSimulation(element);
            // Casts are checked on every element, not only at method exits, so a dangerous value
            // copied through a cast is tagged before a later call uses it.
            handleCast(element);
            if (element instanceof MethodExit) {
                final MethodExit methodExit = (MethodExit)element;
                final IMethodCall methodCall = methodExit.getMethodCall();
                final String sMethodName = methodCall.getTargetMethod().getName();

                // Each region affected by a possibly-negative-returning call takes the first empty
                // tracked set, which then records the region and the called method's name.
                UAffectedElement.invokeActionOnAffectedElement(_negativeReturnerMatcher, methodCall, getState(), new AbstractAffectedElementListener() {

                    @SuppressWarnings("synthetic-access")
                    public void performAction(final ILValue value, final Region region) {
                        TrackedSet trackedSet = getState().getFirstEmptyTrackedSet();
                        trackedSet.add(region);
                        trackedSet.addValue(_SUSPICIOUS_METHOD, sMethodName);
                    }
                });

                UAffectedElement.invokeActionOnAffectedElement(_nonNegativeParamMatcher, methodCall, getState(), new AbstractAffectedElementListener() {

                    @SuppressWarnings("synthetic-access")
                    public void performAction(final ILValue iLvalue, final Region region) {
                        // The lvalue check runs only when none of the call's correct-value
                        // constraints can be broken at this exit.
                        if (!ULValueConstraint.canAnyConstraintBeBroken(_correctValueMatcher, getState(), methodExit)) {
                            // A cast target tagged as dangerous is checked first; its report
                            // quotes the stored returner method and constant text, and either of
                            // these may be null.
                            TrackedSet trackedSet = getDangerousCastedValueTrackedSet(region);
                            if (trackedSet != null) {
                                String sReturnerMethod = getValue(trackedSet, _SUSPICIOUS_METHOD);
                                String sValue = getValue(trackedSet, _INTEGER_CONST_VALUE);
                                String sVarName = UExpressionDumper.getPresentationForExpression(getPath(), iLvalue);
                                reportViolation(sValue, sMethodName, sReturnerMethod, generatePointComment(sVarName));
                            } else if (isDangerous(region)) {
                                Value suspiciousValue = USimulationStateReading.getRegionValue(getPath().getSimulationState(), region);
                                // Only an integer constant value yields text here; anything else
                                // gives null and so leads to a less specific message.
                                String sValue = getExpressionName(suspiciousValue);
                                String sReturnerMethod = getReturnerMethodName(region);
                                String sVarName = UExpressionDumper.getPresentationForExpression(getPath(), iLvalue);
                                reportViolation(sValue, sMethodName, sReturnerMethod, generatePointComment(sVarName));
                            }
                        }
                    }

                    public void performAction(final ISimpleExpression expression, final Region region) {
                        // Literal arguments are checked directly: an IntegerConstant of -3 gives
                        // the text "-3", and with no returner method the value pattern is chosen.
                        if (expression instanceof IntegerConstant) {
                            IntegerConstant intConst = (IntegerConstant)expression;
                            if (intConst.getValue().intValue() < 0) {
                                String sExpressionName = getExpressionName(expression);
                                String sComment = generatePointComment(sExpressionName);
                                reportViolation(getExpressionName(expression), sMethodName, null, sComment);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Fills the point-comment message with the variable or constant text shown at the
         * reporting element.
         */
        private String generatePointComment(String sValue) {
            return UFormat.format(Messages.NEGPARAM_POINT_COMMENT, new Object[] { sValue });
        }

        /**
         * The test used depends on whether a tracked set already names a returning method for this
         * region.
         */
        private boolean isDangerous(Region suspiciousRegion) {
            final String returnerMethod = getReturnerMethodName(suspiciousRegion);
            if (returnerMethod != null) {
                return !ULValueConstraint.isConstraintBroken(getState(), suspiciousRegion, _equalMinusOne);
            }
            return ULValueConstraint.isConstraintBroken(getState(), suspiciousRegion, _gratherThanOrEqualZero);
        }

        /**
         * Returns the constant's int value as text, or null for any other expression, including
         * null.
         */
        private String getExpressionName(ISimpleExpression expression) {
            if (expression instanceof IntegerConstant) {
                IntegerConstant intConst = (IntegerConstant)expression;
                return Integer.toString(intConst.getValue().intValue());
            }
            return null;
        }

        /**
         * Reports the selected violation.
         */
        private void reportViolation(String sValue, String sDangerousMethod, String sReturnerMethod, String sComment) {
            // The most specific message wins: a returner name picks pattern 2 (returner, called
            // method); otherwise a value picks pattern 1 (value, called method); otherwise pattern
            // 0 names only the called method.
            String sMessage;
            if (sReturnerMethod != null) {
                sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[2], new Object[] { sReturnerMethod, sDangerousMethod });
                violate(sMessage, sComment);
            } else if (sValue != null) {
                sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[1], new Object[] { sValue, sDangerousMethod });
                violate(sMessage, sComment);
            } else {
                sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] { sDangerousMethod });
                violate(sMessage, sComment);
            }
        }

        /**
         * Reports violation and continues the flow.
         * 
         * @param sPointComment
         *            comment message
         */
        private void violate(String sErrorMessagePattern, String sPointComment) {
            ViolationPathComments comments = new ViolationPathComments();
            // The comment is attached to the last path element, which is the one being simulated
            // when the violation is found.
            comments.append(Integer.valueOf(getPath().getSize() - 1), sPointComment);
            // Continuing the flow lets the same path report further violations at later calls.
            violateAndContinueFlow(sErrorMessagePattern, comments);
        }

        private TrackedSet getDangerousCastedValueTrackedSet(Region region) {
            // Returns the first tracked set, in list order, that holds both the region and the
            // casted-value flag, or null when none does.
            for (Iterator<?> it = getState().getTrackedSetsArrayList().iterator(); it.hasNext();) {
                final TrackedSet trackedSet = (TrackedSet)it.next();
                if (trackedSet.contains(region)) {
                    if (trackedSet.containsKey(_CASTED_IS_VALUE_DANGEROUS)) {
                        return trackedSet;
                    }
                }
            }
            return null;
        }

        private String getReturnerMethodName(Region region) {
            // Returns the method name from the first tracked set, in list order, that holds both
            // the region and a returner tag, or null when the region was not tagged by a modelled
            // negative-returning call.
            for (Iterator<?> it = getState().getTrackedSetsArrayList().iterator(); it.hasNext();) {
                final TrackedSet trackedSet = (TrackedSet)it.next();
                if (trackedSet.contains(region)) {
                    if (trackedSet.containsKey(_SUSPICIOUS_METHOD)) {
                        return (String)trackedSet.getValue(_SUSPICIOUS_METHOD);
                    }
                }
            }
            return null;
        }

        private String getValue(TrackedSet trackedSet, String key) {
            // Yields null for a missing key instead of reading an absent value.
            return trackedSet.containsKey(key) ? (String)trackedSet.getValue(key) : null;
        }

        private void handleCast(IPathElement element) {
            if (element instanceof ISingleDefinition) {
                final ISingleDefinition singleDefinition = (ISingleDefinition)element;
                final IExpression expression = singleDefinition.getDefiningExpression();
                if (expression instanceof CastOperatorExpression) {
                    final CastOperatorExpression castOperator = (CastOperatorExpression)expression;
                    final ISimpleExpression[] values = castOperator.getValues();
                    // Only casts of exactly one lvalue operand are followed; casts of constants or
                    // of several operands are ignored.
                    if (values.length == 1 && values[0] instanceof ILValue) {
                        Region definedVariableRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), singleDefinition.getDefinedVariable());
                        Region castedVariableRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue)values[0]);

                        // Both regions must resolve in the simulation state; otherwise there is
                        // nothing to link.
                        if (definedVariableRegion != null && castedVariableRegion != null) {
                            final boolean isCastedVariableDangerous = isDangerous(castedVariableRegion);
                            if (isCastedVariableDangerous) {
                                // The cast target joins the source's tracked set when one exists,
                                // so it shares any returner tag there; otherwise the first empty
                                // set is taken.
                                TrackedSet trackedSet = getState().getFirstContainsTrackedSet(castedVariableRegion);
                                if (trackedSet == null) {
                                    trackedSet = getState().getFirstEmptyTrackedSet();
                                }
                                trackedSet.add(definedVariableRegion);
                                // This flag lets getDangerousCastedValueTrackedSet find the set
                                // when the cast target later reaches a non-negative parameter.
                                trackedSet.addEmptyValue(_CASTED_IS_VALUE_DANGEROUS);
                                // filling in the integerConstValue
                                Value value = USimulationStateReading.getRegionValue(getPath().getSimulationState(), castedVariableRegion);
                                String sValue = getExpressionName(value);
                                if (sValue != null) {
                                    trackedSet.addValue(_INTEGER_CONST_VALUE, sValue);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
