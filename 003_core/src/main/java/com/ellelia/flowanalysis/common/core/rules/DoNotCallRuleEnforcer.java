/*
 * Reports calls to configured disallowed methods, and uses of those methods' addresses, while
 * paths are simulated forward. The constructor builds a method matcher from the "methods"
 * parameter list. Before each element is simulated, the inner matcher checks the element and
 * queues a violation for every match. It also switches on violation search in the shared rule
 * state. Queued violations are reported in postBuildPaths and dropped when a suspicious point's
 * analysis finishes. Subclasses decide which methods' addresses an element uses.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class DoNotCallRuleEnforcer extends ForwardRuleEnforcer {
    /**
     * Key under which the list of disallowed methods is read from the rule parameters in the
     * constructor.
     */
    public static final String DISALLOWED_METHODS = "methods"; //$NON-NLS-1$

    /**
     * Built once in the constructor. The inner matcher tests both direct call targets and
     * address-used methods against it.
     */
    private AbstractMethodMatcher<?> _disallowedMethodsMatcher = null;

    /**
     * True only when the configured list has at least one entry. When false,
     * canBeSuspiciousPointImpl answers false for every element.
     */
    private final boolean _possibleMatch;

    /**
     * Violations found by the inner matcher wait here until postBuildPaths reports them. The list
     * is emptied whenever a suspicious point's analysis finishes.
     */
    private List<IViolation> _violations = new ArrayList<IViolation>();

    /**
     * Non-static, so it writes into the enclosing enforcer's violation list and reads that
     * enforcer's matcher and descriptor.
     */
    private final class DoNotCallSuspiciousPointMatcher extends ForwardSuspiciousPointMatcher {
        DoNotCallSuspiciousPointMatcher(RuleState ruleState) {
            super(ruleState);
        }

        /**
         * Wraps just this one element in a new flow path, so the violation's path starts at the
         * offending element. The violation is queued here rather than reported at once.
         */
        private void addViolation(IPathElement element, String sMessage) {
            FinishedFlowPath path = new FinishedFlowPath(new FlowPath(element));
            IViolation violation = new Violation(path, path.getFlowPath().getViolationBeginningPointer(),
                DoNotCallRuleEnforcer.this, sMessage, 'P');
            _violations.add(violation);
        }

        @Override
        public boolean preSimulation(IPathElement element) {
            // Elements that cannot be suspicious points skip both checks and go straight to the
            // base simulation step.
            if (!DoNotCallRuleEnforcer.this.canBeSuspiciousPoint(element)) {
                return super.preSimulation(element);
            }

            // A direct call to a matching target uses message pattern 0, with the method name
            // filling argument {0}.
            if (element instanceof MethodEntering) {
                IModelMethod targetMethod = ((MethodEntering)element).getTargetMethod();

                if (_disallowedMethodsMatcher.match(targetMethod)) {
                    addViolation(element, UFormat.format(
                        DoNotCallRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0],
                        new Object[]{targetMethod.getName()}));
                    getState().activateViolationSearch();
                }
            }
            // This runs whether or not the call check matched, so one element can add several
            // violations. For example, a call to a disallowed method that also passes another
            // disallowed method's address adds two.
            for (IModelMethod targetMethod : getMethodsWhichAddressAreUsed(element)) {
                if (_disallowedMethodsMatcher.match(targetMethod)) {
                    addViolation(element, UFormat.format(
                        DoNotCallRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[1],
                        new Object[]{targetMethod.getName()}));
                    getState().activateViolationSearch();
                }
            }

            // The base step runs after the checks in every case, so matching never stops
            // simulation of the element.
            return super.preSimulation(element);
        }
    }

    public DoNotCallRuleEnforcer(ParameterizableMap params, IRuleDescriptor descriptor) {
        super(params, descriptor);

        List<IElementInfo> disallowedMethods = params.getListValue(DISALLOWED_METHODS);
        _disallowedMethodsMatcher = UElementInfo.composeMethodMatcher(
            ModelAspectId.USER_METHODS, disallowedMethods, null, "",
            FAExtensions.getXmlModelElementFactory());
        // An empty list still yields a matcher, but this flag keeps every element from becoming a
        // suspicious point.
        _possibleMatch = disallowedMethods.size() > 0;
    }

    @Override
    protected void postBuildPaths() {
        // Base work runs first, then the queued violations are reported in the order they were
        // found.
        super.postBuildPaths();

        for (IViolation violation : _violations) {
            reportViolation(violation);
        }
    }

    @Override
    public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
        super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);

        // Clearing after the base notification means the next suspicious point starts with an
        // empty queue.
        _violations.clear();
    }

    @Override
    protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState ruleState) {
        return new DoNotCallSuspiciousPointMatcher(ruleState);
    }

    @Override
    protected ViolationDetector createViolationDetector(RuleState ruleState) {
        // Plain forward detector; this rule needs no special detection logic.
        return new ForwardViolationDetector(ruleState);
    }

    /**
     * Returns true for all elements except method exits, provided that any disallowed methods are configured.
     */
    @Override
    public boolean canBeSuspiciousPointImpl(IPathElement element) {
        return _possibleMatch ? !(element instanceof MethodExit) : false;
    }

    /**
     * Returns the methods whose address the element uses, as opposed to methods it calls. Each
     * returned method that matches yields a violation with pattern 1. An empty collection means no
     * address check.
     */
    protected abstract Collection<IModelMethod> getMethodsWhichAddressAreUsed(IPathElement pe);
}
