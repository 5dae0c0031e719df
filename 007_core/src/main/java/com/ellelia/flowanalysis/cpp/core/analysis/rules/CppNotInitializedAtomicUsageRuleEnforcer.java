/*
 * Runs the not-initialized-usage check on atomic types only and adds one extra check when a method
 * call is entered. Its option hooks return fixed values instead of reading rule parameters, and
 * its message hooks keep the default message. The inner violation detector first runs the
 * inherited method-entering checks. Then, unless the call target matches the enclosing enforcer's
 * _initializerMethodMatcher, it treats every pointer-to-atomic argument passed into a parameter
 * not typed as pointer-to-atomic as a read of the pointed-to value.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.NotInitializedUsageRuleEnforcerNew;
import com.ellelia.flowanalysis.common.core.rules.RegionPropagationTraverseAllRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.io.InputStream;

public class CppNotInitializedAtomicUsageRuleEnforcer extends CppAbstractNotInitializedUsageRuleEnforcer {

    public CppNotInitializedAtomicUsageRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream storeAtomicModelStream) {
        super(parameters, descriptor, storeAtomicModelStream);
    }

    /**
     * Fixed answers replace the configurable options. Copying an uninitialized structure and
     * passing one as a const parameter are reported, while partial copies and array elements of
     * unknown status are not.
     */
    protected boolean reportWhenNonInitStructureIsCopied() {
        return true;
    }

    protected boolean reportOnConstParam() {
        return true;
    }

    protected boolean reportOnPartialNotInitCopied() {
        return false;
    }

    protected boolean reportOnPotentiallyNonInitArrayElement() {
        return false;
    }

    /**
     * Together with shouldReportOnNonAtomicType this limits the check to atomic types, the reverse
     * of CppNotInitializedUsageRuleEnforcer.
     */
    @Override
    protected boolean shouldReportOnAtomicType() {
        return true;
    }

    @Override
    protected boolean shouldReportOnNonAtomicType() {
        return false;
    }

    @Override
    protected RegionPropagationTraverseAllRuleEnforcer.RegionPropagationTraverseAllVD createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        return new NotInitializedAtomicUsageVD(state);
    }

    /**
     * Const-parameter reports use the default message, which does not name the called method.
     */
    protected RegionPropagationTraverseAllRuleEnforcer.IViolationMessageCreator getViolationMessageCreatorForReportingOnConstParam(String sMethodName) {
        return DEFAULT_MSG_CREATOR;
    }

    /**
     * The message creator is never swapped here, whatever the initialization status or copy flag.
     */
    protected RegionPropagationTraverseAllRuleEnforcer.IViolationMessageCreator changeMsgCreatorIfNecessary(NotInitializedUsageRuleEnforcerNew.InitializationStatus status, boolean bIsCopied, RegionPropagationTraverseAllRuleEnforcer.IViolationMessageCreator currentMsgCreator) {
        return currentMsgCreator;
    }

    private class NotInitializedAtomicUsageVD extends NotInitializedUsageRuleEnforcerNew.NotInitializedUsageVD {
        
        public NotInitializedAtomicUsageVD(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }

        /**
         * A null element type yields false, so a pointer whose pointee type is unknown is not
         * treated as atomic.
         */
        private boolean isPoinerToAtomic(IModelGeneralType type) {
            if (!type.isPointer()) {
                return false;
            }
            IModelGeneralType elemementType = type.getElementType();
            return elemementType != null && UModelGeneralType.isAtomic(elemementType);
        }        

        /**
         * Only arguments that are ILValue are checked. An argument at an index past the declared
         * parameter types, as with extra variadic arguments, counts as reaching a non-atomic
         * parameter, so an atomic pointer passed there is checked too.
         */
        private void checkIfMethodArgumetLostInfoAboutAtomic(MethodEntering methodEntering) {
            IMethodCall methodCall = methodEntering.getMethodCall();
            IModelMethod targetMethod = methodCall.getTargetMethod();
            IModelGeneralType[] aParameterGeneralTypes = targetMethod.getParameterGeneralTypes();
            ISimpleExpression[] aParameters = methodCall.getParameters();
            
            for (int i = 0; i < aParameters.length; i++) {
                if (aParameters[i] instanceof ILValue) {
                    boolean bIsPassedPointerToAtomic = isPoinerToAtomic(((ILValue) aParameters[i]).getType());
                    boolean bMetodArgIsPointerToAtomic = i < aParameterGeneralTypes.length && isPoinerToAtomic(aParameterGeneralTypes[i]);
                    // For example, a pointer to an atomic int passed to a parameter typed as a
                    // plain void pointer meets this test. Its dereference is then checked as a
                    // use, because the callee can no longer be seen handling it as an atomic.
                    if (bIsPassedPointerToAtomic && !bMetodArgIsPointerToAtomic) {
                        PointerDeref pointerDeref = PointerDeref.get((ILValue) aParameters[i]);
                        valueUsage(pointerDeref, false);
                    }
                }
            }
        }

        @Override
        protected void checkValueUsageOfMethodEntering(MethodEntering methodEntering) {
            // The inherited checks run first, so the extra check only adds possible reports and
            // removes none.
            super.checkValueUsageOfMethodEntering(methodEntering);

            IModelMethod targetMethod = methodEntering.getMethodCall().getTargetMethod();
            // Calls whose target matches the initializer matcher are exempt, so passing an
            // uninitialized atomic to such a method is not reported.
            if (!CppNotInitializedAtomicUsageRuleEnforcer.this._initializerMethodMatcher.match(targetMethod)) {
                checkIfMethodArgumetLostInfoAboutAtomic(methodEntering);
            }
        }
    }
}
