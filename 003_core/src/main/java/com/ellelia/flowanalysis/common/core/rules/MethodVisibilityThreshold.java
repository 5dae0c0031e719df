package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.util.logger.Logger;

/**
 * Closed set of thresholds built as anonymous subclasses; the private constructor keeps the five
 * constants below the only instances, so identity comparison between thresholds is sound.
 */
public abstract class MethodVisibilityThreshold implements IMethodVisibilityThreshold {
    private final String _identifier;

    /**
     * Flag denoting if no method is allowed to violate the rule.
     */
    public static final String METHOD_VISIBILITY_THRESHOLD_NONE_IDENTIFIER = "NONE";

    /**
     * Flag denoting if a private method is allowed to violate the rule.
     */
    public static final String METHOD_VISIBILITY_THRESHOLD_PRIVATE_IDENTIFIER = "PRIVATE";

    /**
     * Flag denoting if a package-private method is allowed to violate the rule.
     */
    public static final String METHOD_VISIBILITY_THRESHOLD_PACKAGE_PRIVATE_IDENTIFIER = "PACKAGE_PRIVATE";

    /**
     * Flag denoting if a protected method is allowed to violate the rule.
     */
    public static final String METHOD_VISIBILITY_THRESHOLD_PROTECTED_IDENTIFIER = "PROTECTED";

    /**
     * Flag denoting if a method, no matter what visibility it has, is allowed to violate the
     * rule.
     */
    public static final String METHOD_VISIBILITY_THRESHOLD_ALL_IDENTIFIER = "ALL";

    /**
     * Initialize MethodVisibilityThreshold object by <code>identifier</code> parameter.
     *
     * @param identifier the identifier of MethodVisibilityThreshold object is initialized
     *                   object.
     */
    private MethodVisibilityThreshold(String identifier) {
        _identifier = identifier;
    }

    @Override
    public final String getIdentifier() {
        return _identifier;
    }

    /**
     * Returns a method visibility threshold by a given identifier.
     *
     * @param methodVisibilityThreshold a string which is used to identify the method visibility
     *                                  threshold to be returned.
     * @return method visibility threshold identified by a method visibility threshold identifier.
     */
    public static MethodVisibilityThreshold read(String methodVisibilityThreshold) {
        // Matching is exact and case-sensitive against the identifier strings, not against
        // toString(); a null argument matches nothing and falls through to DEFAULT.
        MethodVisibilityThreshold[] values = values();

        for (MethodVisibilityThreshold value : values) {
            if (value.getIdentifier().equals(methodVisibilityThreshold)) {
                return value;
            }
        }

        // Unknown input is logged and mapped to NONE rather than rejected, so a typo makes every
        // method eligible for reporting.
        Logger.INSTANCE.warn("Wrong visibility threshold: " + methodVisibilityThreshold);

        return DEFAULT;
    }

    /**
     * Returns a method visibility threshold.
     *
     * @param parameterEnabled if <code>false</code>, the <code>ALL</code> threshold is returned.
     * @param identifier       a string which is used to identify the method visibility
     *                         threshold to be returned.
     * @param defaultThreshold the threshold returned when <code>identifier</code> is
     *                         <code>null</code>.
     */
    public static IMethodVisibilityThreshold getMemberMethodVisibilityThreshold(Boolean parameterEnabled, String identifier, IMethodVisibilityThreshold defaultThreshold) {
        // A null flag counts as enabled; only an explicit false forces ALL, which reports nothing.
        if (parameterEnabled != null && !parameterEnabled)
            return METHOD_VISIBILITY_THRESHOLD_ALL;

        // An identifier that is present but unrecognised still goes through read() and yields
        // DEFAULT, not defaultThreshold.
        if (identifier != null)
            return read(identifier);

        return defaultThreshold;
    }

    /**
     * @return all method visibility thresholds.
     */
    public static MethodVisibilityThreshold[] values() {
        return _VALUES;
    }

    /**
     * none
     */
    public static final MethodVisibilityThreshold METHOD_VISIBILITY_THRESHOLD_NONE = new MethodVisibilityThreshold(METHOD_VISIBILITY_THRESHOLD_NONE_IDENTIFIER) {
        @Override
        public boolean isAllowedThresholdExceeded(IModelMethod modelMethod) {
            // No visibility is exempt, so every method counts as exceeding the threshold.
            return true;
        }

        @Override
        public String toString() {
            return "none";
        }
    };
    /**
     * private
     */
    public static final MethodVisibilityThreshold METHOD_VISIBILITY_THRESHOLD_PRIVATE = new MethodVisibilityThreshold(METHOD_VISIBILITY_THRESHOLD_PRIVATE_IDENTIFIER) {
        @Override
        public boolean isAllowedThresholdExceeded(IModelMethod modelMethod) {
            // Anything not flagged private exceeds, so only private methods are exempt.
            return !UFlags.isPrivate(modelMethod.getFlags());
        }

        @Override
        public String toString() {
            return "private";
        }
    };
    /**
     * package private
     */
    public static final MethodVisibilityThreshold METHOD_VISIBILITY_THRESHOLD_PACKAGE_PRIVATE = new MethodVisibilityThreshold(METHOD_VISIBILITY_THRESHOLD_PACKAGE_PRIVATE_IDENTIFIER) {
        @Override
        public boolean isAllowedThresholdExceeded(IModelMethod modelMethod) {
            // Exceeds when any bit of the 0x2005 mask is set in the method flags; methods with
            // none of those bits are exempt.
            return (modelMethod.getFlags() & _PROTECTED_PUBLIC_INTERNAL_OR_PROTECTED) != 0;
        }

        @Override
        public String toString() {
            return "package private";
        }
    };
    /**
     * protected
     */
    public static final MethodVisibilityThreshold METHOD_VISIBILITY_THRESHOLD_PROTECTED = new MethodVisibilityThreshold(METHOD_VISIBILITY_THRESHOLD_PROTECTED_IDENTIFIER) {
        @Override
        public boolean isAllowedThresholdExceeded(IModelMethod modelMethod) {
            long flags = modelMethod.getFlags();

            // Only public methods exceed; protected and below are exempt.
            return UFlags.isPublic(flags);
        }

        @Override
        public String toString() {
            return "protected";
        }
    };
    /**
     * all
     */
    public static final MethodVisibilityThreshold METHOD_VISIBILITY_THRESHOLD_ALL = new MethodVisibilityThreshold(METHOD_VISIBILITY_THRESHOLD_ALL_IDENTIFIER) {
        @Override
        public boolean isAllowedThresholdExceeded(IModelMethod modelMethod) {
            // Every visibility is exempt, so nothing is ever reported.
            return false;
        }

        @Override
        public String toString() {
            return "all";
        }
    };

    /**
     * Must be declared before it is read, but it is a compile-time constant, so the anonymous
     * classes above see its value even though they are initialised first.
     */
    private static final long _PROTECTED_PUBLIC_INTERNAL_OR_PROTECTED = 0x2005;

    /**
     * The default visibility threshold is <code>NONE</code>.
     */
    public static final MethodVisibilityThreshold DEFAULT = METHOD_VISIBILITY_THRESHOLD_NONE;

    /**
     * Must stay after the five constants: static initialisers run in textual order, and moving
     * this array above them would fill it with nulls and make read() throw.
     */
    private static final MethodVisibilityThreshold[] _VALUES = {
            METHOD_VISIBILITY_THRESHOLD_NONE,
            METHOD_VISIBILITY_THRESHOLD_PRIVATE,
            METHOD_VISIBILITY_THRESHOLD_PACKAGE_PRIVATE,
            METHOD_VISIBILITY_THRESHOLD_PROTECTED,
            METHOD_VISIBILITY_THRESHOLD_ALL};
}
