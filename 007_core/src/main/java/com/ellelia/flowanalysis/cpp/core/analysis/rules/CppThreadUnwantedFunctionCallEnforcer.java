/*
 * Reports calls to model-listed unwanted functions made inside a thread entry function. The
 * constructor loads the given model stream into a matcher for the unwanted method call aspect. For
 * each path, the detector looks up a thread_entry handler registration for the method where the
 * path begins. When the path reaches a method leader, the detector scans every call in that
 * method's CFG. For each matched call, it builds a short path from the registration call through
 * the current call stack to the offending call and records a HandlerViolation.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.checker.rule.HandlerViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.UCollections;

import java.io.InputStream;
import java.util.Set;

public class CppThreadUnwantedFunctionCallEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
    
    /**
     * Built once per enforcer from the model stream, this matcher decides which call targets count
     * as unwanted.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _matcher;

    protected CppThreadUnwantedFunctionCallEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor,
            InputStream model) {
        super(parameters, descriptor);
        // Only the UNWANTED_METHOD_CALL aspect is interpreted, under the name
        // unwanted_method_call, so other model content in the stream produces no modeler here.
        IModelInterpreter[] aModelInterpreters = new IModelInterpreter[] { new SingleAffectedValueInterpreter(ModelAspectId.UNWANTED_METHOD_CALL, "unwanted_method_call") };
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] {model}, aModelInterpreters);
        _matcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.UNWANTED_METHOD_CALL));
    }
    
    /**
     * A subclass can override this to return false, which makes traverseCfg skip constructor calls
     * that take no arguments; this default skips nothing.
     */
    protected boolean canReportOnDefaultConstructor() {
        return true;
    }
    
    @Override
    protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        return new ThreadEntryViolationDetector(state);
    }
    
    private class ThreadEntryViolationDetector extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.TraverseAllPathsBeginWithMethodLeaderViolationDetector {
        /**
         * The first thread_entry registration of the path's starting method, or null when there is
         * none; null turns off all reporting for this detector.
         */
        private final IMethodCall _registrationCall;

        protected ThreadEntryViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
            // The lookup key is the method containing the path's first element, so a path is
            // checked only when it starts in a function registered under thread_entry.
            Set<IMethodCall> threadFunctionCalls = CppThreadUnwantedFunctionCallEnforcer.this
                    .getPathBuildingEnvironment()
                    .getHandlersMap()
                    .getHandlerRegistrations(
                            ruleState
                                    .getPath()
                                    .getFirstPathElement()
                                    .getCfgElement()
                                    .getCfg()
                                    .getMethod(),
                            "thread_entry"); 
            if (!UCollections.isEmpty(threadFunctionCalls)) {
                // When several registrations exist, the set's iteration order picks the one that
                // appears in reports.
                _registrationCall = threadFunctionCalls.iterator().next();
            } else {
                _registrationCall = null;
            }
        }
        
        public void postSimulation(IPathElement element){
            super.postSimulation(element);
            // The super call always runs first; without a registration the detector then does
            // nothing more for this element.
            if (_registrationCall == null) {
                return;
            }
            // Only method leaders trigger a scan, so each method entered along the path has its
            // whole CFG checked on every arrival at its leader.
            if (UControlFlowElement.isMethodLeader(element.getCfgElement())){
                traverseCfg(element.getCfgElement().getCfg());
            }
        }

        private void traverseCfg(IMethodCfg cfg) {
            // Every element of the CFG is visited, not only those on the current path, so calls on
            // branches this path never takes are reported as well.
            for (IControlFlowElement cfe : cfg) {
                if (!(cfe instanceof IMethodCall)) {
                    continue;
                }
                IMethodCall methodCall = (IMethodCall) cfe;
                // A call counts as a default constructor only when its target is a constructor and
                // it passes zero parameters.
                if (isDefaultConstructor(methodCall) &&
                        !canReportOnDefaultConstructor()) {
                    continue;
                }
                if (_matcher.match(methodCall, methodCall.getTargetMethod())) {
                    // The matched call is wrapped as a MethodEntering so that it can serve as the
                    // last element of the violation path.
                    tryToAddViolation(new MethodEntering(methodCall, methodCall.getTargetMethod()));
                }
            }
        }

        private boolean isDefaultConstructor(IMethodCall methodCall) {
            return methodCall.getTargetMethod().isConstructor()
                    && methodCall.getParameters().length == 0;
        }

        private void tryToAddViolation(MethodEntering element) {
            // A new MethodEntering for the registration call is built for each violation; it
            // starts the path and is also passed to HandlerViolation as its final argument.
            IPathElement registrationElement = new MethodEntering(_registrationCall, _registrationCall.getTargetMethod());
            FlowPath violationPath = getShortenedPathWithThreadCreationPoint(registrationElement, element);
            // The violation points at the first element of the shortened path, the registration
            // call, and always uses the descriptor's first message pattern.
            Violation violation = new HandlerViolation(new FinishedFlowPath(violationPath), violationPath.getFirstElementPointer(), CppThreadUnwantedFunctionCallEnforcer.this,
                    CppThreadUnwantedFunctionCallEnforcer.this.getDescriptor().getErrorMessagePatterns()[0],
                    registrationElement);
            addViolation(violation);
        }

        private FlowPath getShortenedPathWithThreadCreationPoint(IPathElement registrationElement, IPathElement methodCallElement) {
            // Example: with registration R, a call stack holding calls A and B, and matched call
            // C, the path is R, then A and B in the stack's iteration order, then C; every other
            // element of the simulated path is left out.
            CallStack stack = getPath().getForwardContext().getCallStack();
            FlowPath violationPath = new FlowPath(registrationElement);
            for (MethodCallPathElement callStackElement : stack) {
                violationPath.appendLast(callStackElement);
            }   
            violationPath.appendLast(methodCallElement);
            return violationPath;
        }
    }
}
