/*
 * Reports writes to streams that were opened in a read-only mode. Three models are read from one
 * stream: opening calls whose mode is an integer, opening calls whose mode is a character string,
 * and calls that write to a stream. After an opening call exits, its result variable's region is
 * tracked when the affected mode argument is the integer 0 or the string "r" or "rb". Before a
 * write call is entered, each affected lvalue argument whose region is in the default tracked set
 * is reported. The two hooks share that set through the rule state, so only an open simulated
 * earlier on the same path can trigger a report.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;

public class ReadOnlyStreamRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

    /**
     * Read-only modes, compared after trimming: " rb" matches, while "r+" and "w" do not.
     */
    private static final String OPEN_MODE_R = "r";
    private static final String OPEN_MODE_RB = "rb";

    /**
     * One matcher per model aspect: integer-mode opens, character-mode opens and stream writes.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> modeIntegerMatcher;
    private final IMethodCallMatcher<ModelMethodDescriptor> modeCharMatcher;
    private final IMethodCallMatcher<ModelMethodDescriptor> writeMatcher;

    public ReadOnlyStreamRuleEnforcer(InputStream model, ParameterizableMap parameters,
            IRuleDescriptor ruleProperties) {
        super(parameters, ruleProperties);

        // The second argument of each interpreter is the key that aspect has in the model stream.
        IModelInterpreter[] models = new IModelInterpreter[] {
            new SimpleModelAspectInterpreter(ModelAspectId.MODE_INT_MODEL, "mode_int"),
            new SimpleModelAspectInterpreter(ModelAspectId.MODE_CHAR_MODEL,"mode_char"),
            new SimpleModelAspectInterpreter(ModelAspectId.WRITE_TO_STREAM_METHODS_MODEL, "stream")
        };
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[]{model}, models);

        this.modeIntegerMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder
            .getModeler(ModelAspectId.MODE_INT_MODEL));
        this.modeCharMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder
            .getModeler(ModelAspectId.MODE_CHAR_MODEL));
        this.writeMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder
            .getModeler(ModelAspectId.WRITE_TO_STREAM_METHODS_MODEL));
    }

    @Override
    protected ViolationDetector createViolationDetector(RuleState ruleState) {
        return new ReadOnlyStreamViolationDetector(ruleState);
    }

    @Override
    public IPresentationProvider getPresentationProvider(final IViolation violation) {
        return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null);
    }
    

    private class ReadOnlyStreamViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector{

        protected ReadOnlyStreamViolationDetector(RuleState ruleState) {
            super(ruleState);
        }

        @Override
        public boolean preSimulation(IPathElement element) {

            if (!(element instanceof MethodEntering)) {
                return super.preSimulation(element);
            }
            final MethodEntering methodEntering = (MethodEntering) element;
            // Matching happens on entering, before super runs, so arguments are checked against
            // regions tracked by earlier opens on this path.
            IMethodDescriptor writeDesc = (IMethodDescriptor) writeMatcher.getAssociatedObject(
                methodEntering.getMethodCall(), methodEntering.getTargetMethod(), this.getState().getSimulationState());
            // The violation is reported whether or not the write call's result is assigned to a variable.
            if (writeDesc != null) {
                ISimpleExpression[] aParams = methodEntering.getMethodCall().getParameters();
                for (int i = 0; i < aParams.length; i++) {
                    // Only parameters that the write model marks as affected are checked.
                    if (writeDesc.getParameterDescriptor(i).isAffected()) {
                        TrackedSet trackedSet = getState().getDefaultTrackedSet();
                        // Arguments that are not lvalues have no region and are skipped.
                        if (aParams[i] instanceof ILValue) {
                            Region paramRegion = USimulationStateReading.getRegion(this.getPath().getSimulationState(), (ILValue) aParams[i]);
                            if ( trackedSet.contains(paramRegion)) {
                                // The first error pattern is filled with a readable form of the
                                // argument expression, and simulation continues, so later writes
                                // on the path are reported too.
                                violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[]{UExpressionDumper
                                        .getPresentationForExpression(getPath(), aParams[i])}), aParams[i]);
                            }
                        }
                    }
                }
            }
            return super.preSimulation(element);
        }
        
        @Override
        public void postSimulation(IPathElement element) {
            // Super runs first, so regions and values are read from the state after the call.
            super.postSimulation(element);

            if (!(element instanceof MethodExit)) {
                return;
            }

            PathSimulationState state = getPath().getSimulationState();

            MethodExit methodExit = (MethodExit) element;
            IMethodCall methodCall = methodExit.getMethodCall();

            IMethodDescriptor modeIntegerDesc = (IMethodDescriptor) modeIntegerMatcher.getAssociatedObject(
                methodCall, methodExit.getTargetMethod(), this.getState().getSimulationState());
            IMethodDescriptor modeCharDesc = (IMethodDescriptor) modeCharMatcher.getAssociatedObject(methodCall,
                methodExit.getTargetMethod(), this.getState().getSimulationState());
            // A call whose result is not assigned starts no tracking, since there is no region to
            // mark.
            ILValue resultLvalue = methodCall.getDefinedVariable();
            // If a call matches both opening models, the integer model wins because of the
            // else-if.
            if (modeIntegerDesc != null && resultLvalue != null) {
                ISimpleExpression[] aParams = methodCall.getParameters();

                // The mode may come from an lvalue's current value, when that value is an integer
                // constant, or from an integer literal passed directly.
                for (int i = 0; i < aParams.length; i++) {
                    if (modeIntegerDesc.getParameterDescriptor(i).isAffected()) {
                        if (aParams[i] instanceof ILValue) {
                            Region dataRegion = USimulationStateReading.getRegion(state, (ILValue) aParams[i]);
                            Value actValue = USimulationStateReading.getRegionValue(state, dataRegion);
                            if (actValue instanceof IntegerConstant) {
                                int mode = ((IntegerConstant) actValue).getValue().intValue();
                                addValueToTracked(mode, methodCall);
                            }
                        } else if (aParams[i] instanceof IntegerConstant) {
                            int mode = ((IntegerConstant) aParams[i]).getValue().intValue();
                            addValueToTracked(mode, methodCall);
                        }
                    }
                }
            } else if (modeCharDesc != null && resultLvalue != null) {
                    ISimpleExpression[] aParams = methodCall.getParameters();
                    for (int i = 0; i < aParams.length; i++) {
                        if (modeCharDesc.getParameterDescriptor(i).isAffected()) {
                            if (aParams[i] instanceof ILValue) {
                                Region dataRegion = USimulationStateReading.getRegion(state, (ILValue) aParams[i]);
                                Value actValue = USimulationStateReading.getRegionValue(state, dataRegion);
                                // An integer constant held in the variable is handled as in the
                                // integer model, so the value 0 still tracks the result.
                                if (actValue instanceof IntegerConstant) {
                                    int mode = ((IntegerConstant) actValue).getValue().intValue();
                                    addValueToTracked(mode, methodCall);
                                } else {
                                    // Otherwise a scalar variable is treated as a reference: its
                                    // target region is read, and a string constant there decides
                                    // the mode; e.g. a target holding " rb" trims to "rb" and
                                    // tracks the result, while "w" leaves it untracked.
                                    if(dataRegion instanceof ScalarRegion) {
                                        dataRegion = USimulationStateReading.getReferenceTarget(state, dataRegion);
                                        actValue = USimulationStateReading.getRegionValue(state, dataRegion);
                                        if (actValue instanceof StringConstant) {
                                            String mode = ((StringConstant) actValue).getStringValue().trim();
                                            if (isValueReadOnlyMode(mode)) {
                                            Region resultRegion = USimulationStateReading.getRegion(state, resultLvalue);
                                            addTracked(resultRegion);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        /**
         * An exact, case-sensitive match against the two read-only modes.
         */
        private boolean isValueReadOnlyMode(final String mode) {
            return OPEN_MODE_R.equals(mode) || OPEN_MODE_RB.equals(mode);
        }

        /**
         * Only mode 0 leads to tracking; e.g. a mode of 2 leaves the result untracked. The result
         * region is added only when it is non-null.
         */
        private void addValueToTracked(final int mode, IMethodCall methodCall) {
            if (mode == 0) {
                ISimpleExpression resultExpr = methodCall.getDefinedVariable();
                // The defined variable is read again from the call, and the instanceof test also
                // filters out null.
                if (resultExpr instanceof ILValue) {
                    Region resultRegion = USimulationStateReading.getRegion(getPath().getSimulationState(),
                            (ILValue) resultExpr);
                    if (resultRegion != null) {
                        addTracked(resultRegion);
                    }
                }
            }
        }
    }
}
