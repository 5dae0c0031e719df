/*
 * Runs the not-initialized-usage check on non-atomic types only, taking four boolean options from
 * the rule parameters once at construction. The option hooks return these stored values.
 * changeMsgCreatorIfNecessary picks the message pattern by a fixed priority. Pattern 4 is used
 * when legacy messages are enabled for this rule id. Otherwise pattern 2 is used for a partially
 * initialized value that is copied, and pattern 3 for an array element of unknown status when that
 * option is on. In any other case the current creator is kept. Const-parameter reports get their
 * own creator, which also names the called method.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.NotInitializedUsageRuleEnforcerNew;
import com.ellelia.flowanalysis.common.core.rules.RegionPropagationTraverseAllRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;

public class CppNotInitializedUsageRuleEnforcer extends CppAbstractNotInitializedUsageRuleEnforcer {

    private final boolean _bReportOnConstParam;
    private final boolean _bReportIfPartialNonInitIsCopied;
    private final boolean _bReportOnPotentiallyNonInitArrayElement;
    private final boolean _bReportWhenNonInitStructureIsCopied;
    private final IRuleDescriptor _descriptor;

    /**
     * The option keys are fixed strings, and the values are final. A changed parameter map takes
     * effect only in a new enforcer.
     */
    public CppNotInitializedUsageRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream storeAtomicModelStream) {
        super(parameters, descriptor, storeAtomicModelStream);
        _descriptor = descriptor;
        _bReportOnConstParam = parameters.getBooleanValue("reportIfConstParam");
        _bReportIfPartialNonInitIsCopied = parameters.getBooleanValue("reportIfPartialNoninitializedCopied");
        _bReportOnPotentiallyNonInitArrayElement = parameters.getBooleanValue("reportOnPotentiallyNonInitArrayElement");
        _bReportWhenNonInitStructureIsCopied = parameters.getBooleanValue("reportWhenNonInitStructureIsCopied");
    }

    protected boolean reportWhenNonInitStructureIsCopied() {
        return _bReportWhenNonInitStructureIsCopied;
    }

    protected boolean reportOnConstParam() {
        return _bReportOnConstParam;
    }

    protected boolean reportOnPartialNotInitCopied() {
        return _bReportIfPartialNonInitIsCopied;
    }

    protected boolean reportOnPotentiallyNonInitArrayElement() {
        return _bReportOnPotentiallyNonInitArrayElement;
    }

    @Override
    protected boolean shouldReportOnAtomicType() {
        return false;
    }

    @Override
    protected boolean shouldReportOnNonAtomicType() {
        return true;
    }
    
    protected RegionPropagationTraverseAllRuleEnforcer.IViolationMessageCreator getViolationMessageCreatorForReportingOnConstParam(String sMethodName) {
        return new NotInitAsConstParamMessageCreator(sMethodName);
    }

    /**
     * The order of the checks decides precedence. The legacy setting wins over every status-based
     * message because it is tested first.
     */
    protected RegionPropagationTraverseAllRuleEnforcer.IViolationMessageCreator changeMsgCreatorIfNecessary(NotInitializedUsageRuleEnforcerNew.InitializationStatus status, boolean bIsCopied, RegionPropagationTraverseAllRuleEnforcer.IViolationMessageCreator currentMsgCreator) {
        String sRuleId = _descriptor.getRuleDescription().getRuleId();
        if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(sRuleId)) {
            return (sExprName, descriptor) -> UFormat.format(descriptor.getErrorMessagePatterns()[4], new Object[]{sExprName});
        }
        // This branch depends only on the status and the copy flag. It does not read the
        // reportIfPartialNoninitializedCopied option.
        if (status == NotInitializedUsageRuleEnforcerNew.InitializationStatus.PARTIALY_INITIALIZED && bIsCopied) {
            return (sExprName, descriptor) -> UFormat.format(descriptor.getErrorMessagePatterns()[2], new Object[]{sExprName});
        }
        // An unknown-status array element gets its own message only when
        // reportOnPotentiallyNonInitArrayElement is enabled. Otherwise it falls through to the
        // current creator.
        if (status == NotInitializedUsageRuleEnforcerNew.InitializationStatus.ARRAY_ELEMENT_UNKNOWN_INIT_STATUS && reportOnPotentiallyNonInitArrayElement()) {
            return (sExprName, descriptor) -> UFormat.format(descriptor.getErrorMessagePatterns()[3], new Object[]{sExprName});
        }
        return currentMsgCreator;
    }

    /**
     * Formats pattern 1 with two arguments, the expression name first and then the called method's
     * name.
     */
    private static class NotInitAsConstParamMessageCreator implements RegionPropagationTraverseAllRuleEnforcer.IViolationMessageCreator {
        
        private String _sMethodName;
        
        public NotInitAsConstParamMessageCreator(String sMethodName) {
            _sMethodName = sMethodName;
        }
        
        @Override
        public String createViolationMessage(String sExprName, IRuleDescriptor descriptor) {
            return UFormat.format(descriptor.getErrorMessagePatterns()[1], new Object[]{sExprName, _sMethodName});
        }
    }
}
