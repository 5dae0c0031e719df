/*
 * Specializes modified-collection iterator checking for strings. Iterator-returning calls are
 * accepted when their return type name contains "iterator". A call into a method without a
 * control-flow graph that passes an lvalue by non-const reference is treated as a possible
 * modification of that argument. After a modification, the usage detector reports the first
 * element that uses a tracked iterator region, except on method exits and destructor entries.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules.iterators;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.iterators.ModifiedCollectionIteratorUsageRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.URulesUtil;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.cpp.core.language.ConstModelGeneralType;

import java.io.InputStream;

public class CppModifiedBaseStringRuleEnforcer extends CppModifiedCollectionIteratorUsageRuleEnforcer {

    public CppModifiedBaseStringRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor,
            InputStream[] modelUrls) {
        super(parameters, descriptor, modelUrls);
    }

    protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        return new CppModifiedBaseStringDetector(state);
    }

    /**
     * Reuses the matchers inherited from the superclass, so the suspicious-point matcher sees the
     * same models as the detectors.
     */
    protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
        return new CppModifiedBaseStringSP(state, _iteratorGetterMatcher,
                _pointerGetterMatcher, _collectionWrapperMatcher, _referencesToElementGetterMatcher);
    }

    private class CppModifiedBaseStringSP extends ModifiedCollectionIteratorUsageRuleEnforcer.ModifiedCollectionIteratorSP {

        public CppModifiedBaseStringSP(SimulationBasedRuleEnforcer.RuleState state,
                IMethodCallMatcher<ModelMethodDescriptor> iteratorGetterMatcher,
                IMethodCallMatcher<ModelMethodDescriptor> pointerGetterMatcher,
                IMethodCallMatcher<ModelMethodDescriptor> collectionWrapperMatcher,
                IMethodCallMatcher<ModelMethodDescriptor> referencesToElementGetterMatcher) {
            super(state, iteratorGetterMatcher, pointerGetterMatcher,
                    collectionWrapperMatcher, referencesToElementGetterMatcher);
        }

        /**
         * Any type whose name contains "iterator" qualifies, so names such as const_iterator and
         * reverse_iterator also match; a null type is rejected.
         */
        protected boolean isCorrectIteratorReturnedType(IModelGeneralType returnedType) {
            return returnedType != null && returnedType.getName().contains("iterator");
        }

    } // end of SP

    private class CppModifiedBaseStringDetector extends CppCollectionModificationDetector {

        protected RuleListener getIteratorUsageDetector(String sErrorMessage) {
            return new CppModifiedBaseStringUsageDetector(getState(), sErrorMessage);
        }

        /**
         * Methods with an available control-flow graph are simulated normally and need no special
         * handling. For opaque methods, each non-const by-reference lvalue argument may be changed
         * by the call, so its reference region is offered to tryToActivateIteratorUsageDetector.
         */
        public boolean preSimulation(IPathElement element) {
            if (!(element instanceof MethodEntering)) {
                return super.preSimulation(element);
            }
            IMethodCall methodCall = ((MethodEntering) element).getMethodCall();
            IModelMethod modelMethod = methodCall.getTargetMethod();
            if (Configuration.isCfgAvailable(modelMethod)) {
                return super.preSimulation(element);
            }
            ISimpleExpression[] params = methodCall.getParameters();
            // The bound is the smaller of the declared and actual parameter counts, so a mismatch
            // between them cannot overrun either array.
            for (int i = 0; i < modelMethod.getParameterGeneralTypes().length
                    && i < params.length; i++) {
                IModelGeneralType paramGeneralType = modelMethod.getParameterGeneralTypes()[i];
                // By-reference parameters whose element type is const cannot modify the argument
                // and are skipped, as are arguments that are not lvalues.
                if (paramGeneralType.isByRef()
                        && !(paramGeneralType.getElementType() instanceof ConstModelGeneralType)
                        && (params[i] instanceof ILValue)) {
                    Region region = USimulationState.getReferenceRegion((ILValue) params[i], getSimulationContext());
                    tryToActivateIteratorUsageDetector((MethodEntering) element, region);
                }
            }

            return super.preSimulation(element);
        }

        public CppModifiedBaseStringDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }

    } // end of Detector

    private class CppModifiedBaseStringUsageDetector extends ModifiedCollectionIteratorUsageRuleEnforcer.IteratorUsageDetector {

        protected CppModifiedBaseStringUsageDetector(SimulationBasedRuleEnforcer.RuleState ruleState, String sErrorMessage) {
            super(ruleState, sErrorMessage);
        }

        /**
         * Method exits and destructor entries are passed straight to super without checking for
         * iterator use. Any other element that uses a tracked iterator region after the
         * modification produces a violation.
         */
        public boolean preSimulation(IPathElement element) {
            if (element instanceof MethodExit) {
                return super.preSimulation(element);
            }

            if (element instanceof MethodEntering
                    && UFlags.isDestructor(((MethodEntering) element).getTargetMethod().getFlags())) {
                return super.preSimulation(element);
            }
            // Regions come from the iterator tracked set of the current state.
            for (Region region : CppModifiedBaseStringRuleEnforcer.getIteratorsTrackedSet(getState())) {
                if (URulesUtil.isUsedRegionOnElemene(element, region, getPath().getSimulationState(), true)) {
                    violate(region, CppModifiedBaseStringRuleEnforcer.this, getViolationMessage());
                    // Returns after the first violation, so each element is reported at most once
                    // and super is skipped for it.
                    return true;
                }
            }
            return super.preSimulation(element);
        }

    }

}
