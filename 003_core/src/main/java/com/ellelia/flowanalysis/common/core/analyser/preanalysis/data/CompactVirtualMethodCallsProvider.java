/*
 * Computes which method bodies a virtual call may reach. The entry point returns early for a final
 * target, for a failed virtual lookup, and for a resolved method that is final or whose type is
 * configured to skip the override search. Otherwise it takes subtypes from the call graph and
 * delegates to getPotentiallyCalledMethods. That method scans non-interface subtypes for methods
 * whose signature matches (isSimilar, sameNames, sameParameters, areTypesEquivalent) and whose CFG
 * is available. Type comparisons resolve IDs through CompactLanguageElementsCache and strip
 * typedef chains first.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.element.CallTarget;
import com.ellelia.flowanalysis.common.cfg.utils.UConfiguration;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Virtual methods scanner
 */
public class CompactVirtualMethodCallsProvider {

    /**
     * Returns only the declared or resolved method when no override search is needed, and
     * otherwise the matching overrides plus the resolved method.
     */
    public IModelMethod[] getPotentiallyCalledMethodsDuringAnalyse(final CallTarget target,
            final CompactMethodCallGraph callGraph, IAggregatedGraphsRepository graphsRepository) {
        final IModelType targetType = target.getType();
        final IModelMethod targetMethod = target.getMethod();
        // A final method cannot be overridden, so the declared target is the only candidate.
        if (UFlags.isFinal(targetMethod.getFlags())) {
            return new IModelMethod[] { targetMethod };
        }
        IModelMethod method;
        try {
            method = FAExtensions.getCfgLanguageTools().findMatchingVirtualMethod(target);
        } catch (LanguageModelException lme) {
            // A failed lookup is logged as a warning and falls back to the declared method instead
            // of propagating.
            Logger.INSTANCE.warn(lme.getMessage());
            return new IModelMethod[] { targetMethod };
        }

        if (UFlags.isFinal(method.getFlags()) || shouldSuppressOverridingMethodsSearch(targetType)) {
            return new IModelMethod[] { method };
        }

        // Subtypes are taken from the target's static type, while signatures are matched against
        // the resolved method.
        final String[] aTargetMethodsIds = getPotentiallyCalledMethods(method.getUniqueKey(),
            callGraph.getSubtypes(target.getType().getUniqueKey()), graphsRepository);
        return CompactMethodCallGraph.getMethods(aTargetMethodsIds);
    }

    public String[] getPotentiallyCalledMethods(String sTargetMethodUniqueId,
            final Set<String> subTypes, IAggregatedGraphsRepository graphsRepository) {
        // With null or no subtypes there is nothing to scan, so the result is the target alone.
        if (subTypes == null || subTypes.size() == 0) {
            return new String[] { sTargetMethodUniqueId };
        }
        final ICompactMethod compactMethod =
                CompactLanguageElementsCache.INSTANCE.getMethod(sTargetMethodUniqueId);

        if (UFlags.isFinal(compactMethod.getFlags())) {
            return new String[] { sTargetMethodUniqueId };
        }

        final ICompactType type = CompactLanguageElementsCache.INSTANCE.getType(compactMethod.getContainingType());
        // A type missing from the cache does not stop the search; only a known type can suppress
        // it.
        if (type != null && shouldSuppressOverridingMethodsSearch(type)) {
            return new String[] { sTargetMethodUniqueId };
        }

        final Collection<String> matchedMethods = new ArrayList<String>();
        for (final String subTypeId : subTypes) {
            final ICompactType subType = CompactLanguageElementsCache.INSTANCE.getType(subTypeId);
            // Interface subtypes are skipped entirely.
            if (UFlags.isInterface(subType.getFlags())) {
                continue;
            }
            for (final String subMethodId : subType.getMethods()) {
                final ICompactMethod subMethod = CompactLanguageElementsCache.INSTANCE.getMethod(subMethodId);
                if (isSimilar(compactMethod, subMethod) &&
                    CompactMethodCallGraphBuilder.isCfgAvailable(subMethod, graphsRepository)) {
                    matchedMethods.add(subMethodId);
                }
            }
        }
        // The target is always included, after the matched overrides.
        matchedMethods.add(sTargetMethodUniqueId);
        return matchedMethods.toArray(new String[matchedMethods.size()]);
    }

    /**
     * Checks run in this order: two destructors match whatever their names; two empty names match;
     * then name, const flag, type-parameter count, parameter count, each parameter type, and
     * finally type parameters compared as strings.
     */
    private boolean isSimilar(ICompactMethod method, ICompactMethod candidate) {
        if (UFlags.isDestructor(method.getFlags()) && UFlags.isDestructor(candidate.getFlags())) {
            return true;
        }
        if ((method.getName().length() == 0) && (candidate.getName().length() == 0)) {
            return true;
        }
        if (!sameNames(method, candidate)) {
            return false;
        }
        if (UFlags.isConst(method.getFlags()) != UFlags.isConst(candidate.getFlags())) {
            return false;
        }
        if (method.getTypeParameters().length != candidate.getTypeParameters().length) {
            return false;
        }
        if (method.getParameterTypes().length != candidate.getParameterTypes().length) {
            return false;
        }
        for (int i = 0; i < method.getParameterTypes().length; i++) {
            // Candidate types are passed first and method types second; sameParameters treats both
            // sides almost alike.
            if (!sameParameters(candidate.getParameterTypes()[i], method.getParameterTypes()[i])) {
                return false;
            }
        }
        for (int i = 0; i < method.getTypeParameters().length; i++) {
            if (!candidate.getTypeParameters()[i].equals(method.getTypeParameters()[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameParameters(String sType0, String sType1) {
        // Identical type IDs match without any cache lookup.
        if (sType0.equals(sType1)) {
            return true;
        }
        ICompactGeneralType type0 = CompactLanguageElementsCache.INSTANCE.getGeneralType(sType0);
        ICompactGeneralType type1 = CompactLanguageElementsCache.INSTANCE.getGeneralType(sType1);
        // Array dimensions are counted only when type0 has them; if the counts agree, the element
        // types are compared instead.
        if (type0.getDimensions().length > 0) {
            if (type0.getDimensions().length != type1.getDimensions().length) {
                return false;
            } else {
                type0 = CompactLanguageElementsCache.INSTANCE.getGeneralType(type0.getElementTypeId());
                type1 = CompactLanguageElementsCache.INSTANCE.getGeneralType(type1.getElementTypeId());
            }
        }
        // Type-parameter status is read before typedef stripping, since stripping replaces the
        // type objects.
        final boolean bTypeParam0 = type0.isTypeParameter();
        final boolean bTypeParam1 = type1.isTypeParameter();

        type0 = stripTypedefs(type0);
        type1 = stripTypedefs(type1);
        if (type0.equals(type1)) {
            return true;
        } else if ((type0.isPrimitive() && bTypeParam1) ||
                (type1.isPrimitive() && bTypeParam0)) {
            return false;
        } else if ((!type0.isPrimitive()) && (bTypeParam0 || bTypeParam1)) {
            return false;
        }
        return areTypesEquivalent(type0, type1);
    }

    /**
     * Peels wrappers in a fixed order (element type first, then non-const type), recursing only
     * while both sides have that wrapper. Simple types match by fully qualified name, so two
     * typedef aliases of the same class compare equal.
     */
    private static boolean areTypesEquivalent(ICompactGeneralType t0, ICompactGeneralType t1) {
        if (t0 == null || t1 == null) {
            return false;
        }
        t0 = stripTypedefs(t0);
        t1 = stripTypedefs(t1);

        if (t0.getElementTypeId() != null && t1.getElementTypeId() != null) {
            return areTypesEquivalent(
                    CompactLanguageElementsCache.INSTANCE.getGeneralType(t0.getElementTypeId()),
                    CompactLanguageElementsCache.INSTANCE.getGeneralType(t1.getElementTypeId()));
        } else if (t0.getNonConstTypeId() != null && t1.getNonConstTypeId() != null) {
            return areTypesEquivalent(
                    CompactLanguageElementsCache.INSTANCE.getGeneralType(t0.getNonConstTypeId()),
                    CompactLanguageElementsCache.INSTANCE.getGeneralType(t1.getNonConstTypeId()));
        }

        if (t0.getSimpleTypeId() != null && t1.getSimpleTypeId() != null) {
            final ICompactType simpleType0 = CompactLanguageElementsCache.INSTANCE.getType(t0.getSimpleTypeId());
            final ICompactType simpleType1 = CompactLanguageElementsCache.INSTANCE.getType(t1.getSimpleTypeId());

            // A simple type missing from the cache on either side gives false rather than an
            // exception.
            return simpleType0 != null && simpleType1 != null && simpleType0.getFullyQualifiedName().equals(simpleType1.getFullyQualifiedName());
        }
        return t0.equals(t1);
    }

    /**
     * Follows the typedef chain until it reaches a type that has no typedef base.
     */
    public static ICompactGeneralType stripTypedefs(ICompactGeneralType type) {
        while (type.getTypedefBaseTypeId() != null) {
            type = CompactLanguageElementsCache.INSTANCE.getGeneralType(type.getTypedefBaseTypeId());
        }
        return type;
    }

    /**
     * This overload decides from the compact type's flags; the other one decides from the model
     * type.
     */
    private static boolean shouldSuppressOverridingMethodsSearch(ICompactType type) {
        return UConfiguration.getTypeInfoProvider().shouldSuppressOverridingMethodsSearch(type.getFlags());
    }

    private static boolean shouldSuppressOverridingMethodsSearch(IModelType targetType) {
        return UConfiguration.getTypeInfoProvider().shouldSuppressOverridingMethodsSearch(targetType);
    }

    /**
     * As written, only the first comparison can return true; each later branch returns false or
     * repeats the name test that has already failed.
     */
    private boolean sameNames(ICompactMethod method1, ICompactMethod method2) {
        final String sMethodName1 = method1.getName();
        final String sMethodName2 = method2.getName();
        if (sMethodName1.equals(sMethodName2)) {
            return true;
        }
        final ICompactType type1 = CompactLanguageElementsCache.INSTANCE.getType(method1.getContainingType());
        final ICompactType type2 = CompactLanguageElementsCache.INSTANCE.getType(method2.getContainingType());
        if (type1 == null || type2 == null || type1.equals(type2)) {
            return false;
        }
        final boolean bIsInterface1 = UFlags.isInterface(type1.getFlags());
        final boolean bIsInterface2 = UFlags.isInterface(type2.getFlags());
        if (bIsInterface1) {
            if (!bIsInterface2) {
                return sMethodName1.equals(sMethodName2);
            }
        } else if (bIsInterface2) {
            return sMethodName1.equals(sMethodName2);
        }
        return false;
    }
}
