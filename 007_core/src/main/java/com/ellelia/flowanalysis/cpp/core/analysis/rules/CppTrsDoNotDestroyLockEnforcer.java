/*
 * Reports the destruction of lock objects, checking only elements at the outermost call level of a
 * path. The constructor builds two matchers: one from the finishEnsuringMethods parameter, whose
 * call marks the path as validated and stops further checks, and one for lock-destroying methods
 * taken from the mutex XML models. Each path gets a DoNotDestroyLockRuleState carrying the
 * validated flag. The detector reports calls to a lock-destroying model method whose affected
 * lvalue has a simulated region. It also reports local mutex variables leaving scope and
 * deallocations of mutex-typed objects.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.checker.rule.MultithreadingRuleParameters;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.analysis.Cpp11ThreadsCodeModelCfgBuilder;

import java.util.List;

public class CppTrsDoNotDestroyLockEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

    /**
     * Matches methods listed under DESTROY_LOCK_MODEL and returns the model descriptor, which is
     * then used to find the expressions a call affects.
     */
    private final AbstractMethodMatcher<ModelMethodDescriptor> _destroyLockMatcher;
    /**
     * Built from the finishEnsuringMethods list; a call to any matched method sets the current
     * path's validated flag.
     */
    private final AbstractMethodMatcher<?> _validatingMethodMatcher;
    
    private static final String FINISH_ENSURING_METHODS = "finishEnsuringMethods";
    
    protected CppTrsDoNotDestroyLockEnforcer(MultithreadingRuleParameters multiThreadingParams,
            ParameterizableMap parameters, IRuleDescriptor descriptor) {
        super(parameters, descriptor);

        List<IElementInfo> finishEnsuringMethods = parameters.getListValue(FINISH_ENSURING_METHODS);
        _validatingMethodMatcher = UElementInfo.composeMethodMatcher(ModelAspectId.VALIDATING_METHOD_MODEL, finishEnsuringMethods, null, "",
                FAExtensions.getXmlModelElementFactory());

        IModelersBuilder<ModelMethodDescriptor> builder =
                 multiThreadingParams.getModelersBuilder(UModels.getXmlModels(ModelAspectId.MUTEX_MODEL));      
        // Only the DESTROY_LOCK_MODEL modeler of the built mutex models is kept; other aspects
        // from the same models are not used here.
        _destroyLockMatcher = builder.getModeler(ModelAspectId.DESTROY_LOCK_MODEL);
    }

    @Override
    protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        return new CppTrsDoNotDestroyLockDetector(state);
    }

    /**
     * Supplies a DoNotDestroyLockRuleState for every path, since postSimulation casts getState()
     * to that type and a different state would make the cast fail.
     */
    protected SimulationBasedRuleEnforcer.RuleState createRuleState(FlowPath startingPath,
            SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
        return new DoNotDestroyLockRuleState(startingPath, trackedSetFactory);
    }

    private class CppTrsDoNotDestroyLockDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

        protected CppTrsDoNotDestroyLockDetector(RuleState ruleState) {
            super(ruleState);
        }

        /**
         * The message fills pattern 0 with the expression's presentation on the current path, and
         * the violation stores a clone of that path starting at its violation beginning pointer.
         */
        private void addViolation(ISimpleExpression expression) {
            String sMessage =
                    UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                            new Object[] { UExpressionDumper.getPresentationForExpression(getPath(), expression) });
            FinishedFlowPath path = new FinishedFlowPath(getPath().clone());
            Violation violation =
                    new Violation(path, path.getFlowPath().getViolationBeginningPointer(), CppTrsDoNotDestroyLockEnforcer.this,
                            sMessage, 'P');
            addViolation(violation);
        }

        @Override
        public void postSimulation(IPathElement element) {
            super.postSimulation(element);
            DoNotDestroyLockRuleState ruleState = (DoNotDestroyLockRuleState) getState();

            // The validating check runs before the early return below, so the call that sets the
            // flag is not itself checked, and every later element on the path is skipped.
            if (element instanceof MethodEntering) {
                if (_validatingMethodMatcher.match(((MethodEntering) element).getTargetMethod())) {
                    ruleState.isValidated = true;
                }
            }

            // Elements whose CFG belongs to a lock-destroying method are skipped, so the body of
            // such a method is not examined in addition to the call that entered it.
            if (ruleState.isValidated || _destroyLockMatcher.match(element.getCfgElement().getCfg().getMethod())) {
                return;
            }

            // Only top-level elements are checked, and a MethodEntering is counted one lower. For
            // example, a MethodEntering seen with a stack size of 2 becomes 1 and is checked,
            // while an ordinary element with size 2 is skipped.
            int stackSize = getPath().getSimulationState().getEnvironment().getCallsStackVariables().size();
            if (element instanceof MethodEntering) {
                stackSize--;
            }
            if (stackSize != 1) {
                return;
            }

            if (element instanceof MethodEntering) {
                MethodEntering methodEntering = (MethodEntering) element;
                PathSimulationState pathState = getPath().getSimulationState();
                IModelMethod targetMethod = methodEntering.getTargetMethod();
                // A null descriptor means the entered method is not a lock-destroying model
                // method, so nothing is reported for it.
                ModelMethodDescriptor destroyLockDescriptor = _destroyLockMatcher.getAssociatedObject(targetMethod);
                if (destroyLockDescriptor != null) {
                    List<ISimpleExpression> expressions = UAffectedElement.getAffectedElements(destroyLockDescriptor,
                            methodEntering.getMethodCall(), getState());
                    for (ISimpleExpression expression : expressions) {
                        // Non-lvalue expressions are skipped; an lvalue is reported only when the
                        // simulation state holds a region for it.
                        if (!(expression instanceof ILValue)) {
                            continue;
                        }
                        if (USimulationStateReading.getRegion(pathState, (ILValue) expression) != null) {
                            addViolation(expression);
                        }
                    }
                }
            } else {
                if (element instanceof IScopeEnd) {
                    IScopeEnd scopeEnd = (IScopeEnd) element;
                    for (IScopedVariable var : scopeEnd.getScope().getMembers()) {
                        IModelGeneralType type = var.getType();
                        // The loop unwraps nested array types down to the innermost element type,
                        // so a local array of mutexes, such as mutex m[4][2], is checked as a
                        // mutex.
                        while (type.isArray()) {
                            type = type.getElementType();
                        }
                        // Only LocalVariable members are reported. Typedefs are stripped before
                        // the name check so that an alias of a mutex type is recognised by its
                        // underlying name.
                        if (var instanceof LocalVariable) {
                            if (Cpp11ThreadsCodeModelCfgBuilder.isMutexType(UModelGeneralType.stripTypedefs(type).getName())) {
                                addViolation(var);
                            }
                        }
                    }
                } else {
                    if (element instanceof IDeallocation) {
                        IDeallocation deallocation = (IDeallocation) element;
                        ITyped var = deallocation.getDeallocatedObject();
                        // The test uses the element type of the deallocated object's type; when
                        // that is null, the method returns without a report.
                        IModelGeneralType type = var.getType().getElementType();
                        if (type == null) {
                            return;
                        }
                        if (Cpp11ThreadsCodeModelCfgBuilder.isMutexType(UModelGeneralType.stripTypedefs(type).getName())) {
                            addViolation(var);
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-path state holding the validated flag; nothing in this code resets it, so once true it
     * stays true for the rest of that path.
     */
    private class DoNotDestroyLockRuleState extends SimulationBasedRuleEnforcer.RuleState {
        private boolean isValidated = false;

        public DoNotDestroyLockRuleState(FlowPath path,
                SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
            super(path, trackedSetFactory);
        }
    }
}
