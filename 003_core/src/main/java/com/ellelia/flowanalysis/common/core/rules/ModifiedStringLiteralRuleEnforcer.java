/*
 * Flags writes into character arrays that were set up from the address of a string literal. After
 * each simulated assignment, the detector either starts tracking or checks for such a write. If
 * the right side is the address of a string constant and the written variable resolves to an array
 * region, it stores that region, the literal text and the assigning element in a free tracked set.
 * Any other assignment whose target is an element of a tracked array raises a violation. The
 * violation carries the initialising element as its cause, and getPresentationProvider hands that
 * cause back.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.common.util.text.UString;

public class ModifiedStringLiteralRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

    public ModifiedStringLiteralRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
        super(parameters, descriptor);
    }

    @Override
    protected ViolationDetector createViolationDetector(RuleState state) {
        return new ModifiedStringLiteralViolationDetector(state);
    }

    @Override
    public IPresentationProvider getPresentationProvider(IViolation violation) {
        // The cast expects every violation this enforcer reports to come from
        // ModifiedStringLiteralViolationTransition, which is the only place one is created here.
        ModifiedStringLiteralViolation theViolation = (ModifiedStringLiteralViolation) violation;

        // The stored cause, the assignment that took the literal's address, goes to the provider;
        // the second argument is left null.
        return new PredefinedPresentationProvider(violation, null, theViolation._cause);
    }

    private class ModifiedStringLiteralViolationDetector extends
            TraverseAllPathsBeginWithMethodLeaderViolationDetector {

        protected ModifiedStringLiteralViolationDetector(RuleState ruleState) {
            super(ruleState);
        }

        @Override
        public void postSimulation(IPathElement element) {
            // Base traversal handling runs first; only simple assignments are inspected after it.
            super.postSimulation(element);

            if (!(element instanceof ISimpleAssignment)) {
                return;
            }

            ISimpleAssignment assignment = (ISimpleAssignment) element;
            ILValue definedVariable = assignment.getDefinedVariable();
            IExpression definingExpression = assignment.getDefiningExpression();

            // Looked up before the right side is unwrapped; it can be null, and the literal branch
            // then stops without tracking anything.
            Region definedRegion = USimulationState.getRegion(getSimulationContext(), definedVariable);

            // Address-of case: this assignment may bind the variable to a string literal's
            // storage.
            if (definingExpression instanceof UnaryOperatorExpression && ((UnaryOperatorExpression) definingExpression).getOperator().equals(UnaryOperator.ADDRESS)) {
                // The operator's first operand is the expression whose address was taken; only a
                // StringConstant there is of interest.
                definingExpression = ((UnaryOperatorExpression) definingExpression).getValues()[0];

                if (!(definingExpression instanceof StringConstant) || definedRegion == null) {
                    return;
                }

                SimulationState simulationState = getState().getSimulationState();
                Value v = simulationState.getValue(definedRegion);

                // No value is bound to the variable yet, so there is nothing whose target could be
                // followed.
                if (v == null) {
                    return;
                }

                // When the variable's value refers to another region, tracking moves to that
                // target, so the array storage itself is watched rather than the pointer variable.
                Region ref = simulationState.getReferenceTarget(v);

                if (ref != null) {
                    definedRegion = ref;
                }

                // Only array regions are tracked, since only their elements can be written through
                // an ArrayElementBinding below.
                if (definedRegion instanceof ArrayRegion) {
                    String sStringLiteral = ((StringConstant) definingExpression).getStringValue();
                    // The literal is cut at the first terminator; for example, a terminator at
                    // index 5 keeps the first five characters for the message.
                    int nEndOfString = sStringLiteral.indexOf(StringConstant.TERMINATOR);

                    if (nEndOfString > -1) {
                        sStringLiteral = sStringLiteral.substring(0, nEndOfString);
                    }

                    // One tracked set per literal initialisation holds the region together with
                    // the two values stored under REGION_LITERAL and INIT_ELEMENT.
                    TrackedSet ts = getState().getFirstEmptyTrackedSet();
                    ts.add(definedRegion);
                    ts.addValue(REGION_LITERAL, sStringLiteral);
                    ts.addValue(INIT_ELEMENT, element);
                }
            } else {
                // Any other assignment: if its target is an element of a tracked array, the write
                // changes the literal's contents.
                for (SubRegionBinding binding : getState().getSimulationState().getSubRegionBindings(definedRegion)) {
                    if (binding instanceof ArrayElementBinding) {
                        ArrayElementBinding aeb = (ArrayElementBinding) binding;
                        Region region = aeb.getContainingArrayRegion();
                        // A null result means the containing array was not set up from a literal
                        // on this path, so this binding is ignored.
                        TrackedSet ts = getState().getFirstContainsTrackedSet(region);

                        if (ts == null) {
                            continue;
                        }

                        String sLiteral = (String) ts.getValue(REGION_LITERAL);
                        IPathElement initElement = (IPathElement) ts.getValue(INIT_ELEMENT);
                        // The stored literal is rendered in source-code form for the message.
                        String sStringLiteral = UString.toSourceCodeString(sLiteral, false);

                        // The first error pattern gets the written variable's presentation as
                        // argument 0 and the literal as argument 1; the initialising element
                        // becomes the cause.
                        violateAndContinue(new ModifiedStringLiteralViolationTransition(getState(), ModifiedStringLiteralRuleEnforcer.this, UFormat.format(ModifiedStringLiteralRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0],
                                new Object[]{UExpressionDumper.getPresentationForExpression(getPath(), definedVariable),
                                        sStringLiteral}), initElement));
                    }
                }
            }
        }
    }

    /**
     * Keys under which the literal text and the initialising element are stored in a tracked set.
     */
    private static final String REGION_LITERAL = "REGION_LITERAL";
    private static final String INIT_ELEMENT = "INIT_ELEMENT";

    /**
     * Builds the violation when the rule engine applies it, keeping the message and cause captured
     * at detection time.
     */
    private class ModifiedStringLiteralViolationTransition extends RuleListener.ViolationTransition {
        private static final long serialVersionUID = 5612753337583192186L;

        private final String _sMessage;
        private final IPathElement _causeElement;

        protected ModifiedStringLiteralViolationTransition(RuleState ruleState, IRuleEnforcer enforcer, String sMessage, IPathElement causeElement) {
            super(ruleState, enforcer);

            _sMessage = sMessage;
            _causeElement = causeElement;
        }

        @Override
        public void apply(RuleState ruleState) {
            // The path is cloned, so the violation keeps the path as it stands now even though
            // traversal goes on with the original.
            FinishedFlowPath path = new FinishedFlowPath(ruleState.getPath().clone());
            Violation violation = new ModifiedStringLiteralViolation(path, path.getFlowPath().getViolationBeginningPointer(), ModifiedStringLiteralRuleEnforcer.this, _sMessage, 'P',
                    _causeElement);

            ruleState.getRuleListener().getViolationCheckResult().setViolation(violation);
            RuleState state = getState();

            // The same violation is also set on the transition's own state's listener when that
            // state exists.
            if (state != null) {
                state.getRuleListener().getViolationCheckResult().setViolation((Violation) ruleState.getRuleListener().getViolationCheckResult().getViolation());
            }
        }

        @Override
        protected String getErrorMessage() {
            return _sMessage;
        }
    }

    private class ModifiedStringLiteralViolation extends Violation {
        private static final long serialVersionUID = 1L;
        /**
         * Read back by getPresentationProvider to show where the literal was bound.
         */
        IPathElement _cause = null;

        public ModifiedStringLiteralViolation(FinishedFlowPath path, IFlowPathElementPointer beginningPointer, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern,
                                              char cViolationHeaderLocationDescriptorType, IPathElement causeElement) {
            super(path, beginningPointer, ruleEnforcer, sErrorMessagePattern, cViolationHeaderLocationDescriptorType);

            _cause = causeElement;
        }
    }
}
