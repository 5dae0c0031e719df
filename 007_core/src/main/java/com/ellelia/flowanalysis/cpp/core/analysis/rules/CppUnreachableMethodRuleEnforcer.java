/*
 * Decides which C++ functions the unreachable-method check examines, using seven boolean rule
 * parameters read once in the constructor. Both shouldMethodBeChecked overloads reduce to the same
 * flag test. A function counts as a member when it has a declaring type (model method) or a
 * containing type (compact method).
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.UnreachableMethodRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

public class CppUnreachableMethodRuleEnforcer extends UnreachableMethodRuleEnforcer {

    /**
     * Each flag is copied from the parameters at construction and is final, so this instance keeps
     * its settings.
     */
    private final boolean _bIgnoreTemplates;
    private final boolean _bReportOnNonMemberInternalLinkage;
    private final boolean _bReportOnNonMemberExternalLinkage;
    private final boolean _bReportOnPublicMember;
    private final boolean _bReportOnProtectedMember;
    private final boolean _bReportOnPrivateMember;
    private final boolean _bReportOnVirtualMember;

    public CppUnreachableMethodRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
        super(parameters, descriptor);
        _bIgnoreTemplates = parameters.getBooleanValue(CppUnreachableMethodRule.PARAM_IGNORE_TEMPLATE);
        _bReportOnNonMemberInternalLinkage = parameters.getBooleanValue(CppUnreachableMethodRule.PARAM_NONMEMBER_INTERNAL_LINKAGE);
        _bReportOnNonMemberExternalLinkage = parameters.getBooleanValue(CppUnreachableMethodRule.PARAM_NONMEMBER_EXTERNAL_LINKAGE);
        _bReportOnPublicMember = parameters.getBooleanValue(CppUnreachableMethodRule.PARAM_MEMBER_PUBLIC_ACCESS);
        _bReportOnVirtualMember = parameters.getBooleanValue(CppUnreachableMethodRule.PARAM_MEMBER_VIRTUAL);
        _bReportOnProtectedMember = parameters.getBooleanValue(CppUnreachableMethodRule.PARAM_MEMBER_PROTECTED_ACCESS);
        _bReportOnPrivateMember = parameters.getBooleanValue(CppUnreachableMethodRule.PARAM_MEMBER_PRIVATE_ACCESS);
    }

    @Override
    protected boolean shouldMethodBeChecked(IModelMethod method) {
        return shouldFunctionBeChecked(method.getFlags(), method.getDeclaringType() != null);
    }

    @Override
    protected boolean shouldMethodBeChecked(ICompactMethod method) {
        return shouldFunctionBeChecked(method.getFlags(), method.getContainingType() != null);
    }

    private boolean shouldFunctionBeChecked(long flags, boolean bMemberFunction) {
        // Entry points and functions flagged maybe-unused are never checked, whatever the
        // parameters say.
        if (UFlags.isEntryPoint(flags)) {
            return false;
        }
        if (UFlags.isMaybeUnused(flags)) {
            return false;
        }

        // ignore template methods (flag bit marking declarations inside templates)
        if (_bIgnoreTemplates && (flags & UFlags.L_FLAG_METHOD_FROM_TEMPLATE_CLASS) > 0) {
            return false;
        }

        // check public/protected/private methods
        if (bMemberFunction) {
            // The virtual filter runs before the access checks: with the virtual parameter off, a
            // public virtual method is skipped even when public members are reported.
            if (!_bReportOnVirtualMember && UFlags.isVirtual(flags)) {
                return false;
            }
            if (UFlags.isPublic(flags)) {
                return _bReportOnPublicMember;
            } else if (UFlags.isProtected(flags)) {
                return _bReportOnProtectedMember;
            } else if (UFlags.isPrivate(flags)) {
                return _bReportOnPrivateMember;
            }
            // A member with none of the public, protected or private flags is always checked.
            return true;
        }

        // check non-member functions
        if (UFlags.isInternalLinkage(flags)) {
            return _bReportOnNonMemberInternalLinkage;
        }
        return _bReportOnNonMemberExternalLinkage;
    }
}
