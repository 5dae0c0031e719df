/*
 * Filters the raw violations that DuplicateHandlerRuleEnforcerData collected for a rule, returning
 * the list that remains. Comparison is delegated to UViolationComparer. Three flags choose whether
 * point, cause and message take part. Shared constants cover the common flag combinations. ALL
 * overrides the filter to keep every violation.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.util.UViolationComparer;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.Collections;
import java.util.List;

/**
 * Handles duplicate violations.
 */
public class DuplicateHandler implements IRulePostProcessor {

    private static final long serialVersionUID = -326819426278734787L;

    public DuplicateHandler() {
        // All three flags false. The effect of that combination is decided by UViolationComparer.
        this(false, false, false);
    }

    public DuplicateHandler(boolean bUsePoint, boolean bUseCause, boolean bUseMessage) {
        _bUsePoint = bUsePoint;
        _bUseCause = bUseCause;
        _bUseMessage = bUseMessage;
    }

    /**
     * Removes duplicate violations from the rule data.
     */
    @Override
    public final List<FAViolation> postProcessRuleData(String sRuleId, RuleEnforcerData<?> ruleData) {
        // Any other data type gives an empty list, so this processor returns none of its
        // violations.
        if (ruleData instanceof DuplicateHandlerRuleEnforcerData) {
            return handleDuplicates(sRuleId, ((DuplicateHandlerRuleEnforcerData) ruleData).getRawViolations());
        } else {
            return Collections.emptyList();
        }
    }

    private List<FAViolation> handleDuplicates(String sRuleId, List<FAViolation> rawViolations) {
        // An empty list is returned as is, skipping both the comparer and the debug log.
        if (rawViolations.size() == 0) {
            return rawViolations;
        }

        List<FAViolation> violations = handleDuplicatesImpl(rawViolations);

        // Logs counts before and after filtering, e.g. "orig: 5, nodup: 3" when two duplicates
        // were removed.
        Logger.INSTANCE.debug(UFormat.format("Flow Analysis: DuplicateHandler for {0} - orig: {1}, nodup: {2}", new Object[]{sRuleId, Integer.valueOf(rawViolations.size()), Integer.valueOf(violations.size())})); //$NON-NLS-1$

        return violations;
    }

    /**
     * Overridable so that variants such as ALL can change only the filtering, while the final
     * postProcessRuleData keeps the type check and logging.
     */
    public List<FAViolation> handleDuplicatesImpl(List<FAViolation> rawViolations) {

        return UViolationComparer.handleDuplicates(rawViolations, _bUsePoint, _bUseCause, _bUseMessage);
    }

    public static final DuplicateHandler POINT_CAUSE = new DuplicateHandler(true, true, false);
    public static final DuplicateHandler POINT = new DuplicateHandler(true, false, false);
    public static final DuplicateHandler POINT_MESSAGE = new DuplicateHandler(true, false, true);
    public static final DuplicateHandler POINT_CAUSE_MESSAGE = new DuplicateHandler(true, true, true);
    /**
     * Returns its input untouched, so its flags are never read.
     */
    public static final DuplicateHandler ALL = new DuplicateHandler() {

        private static final long serialVersionUID = 2166747525027149326L;

        @Override
        public List<FAViolation> handleDuplicatesImpl(List<FAViolation> violations) {
            return violations;
        }
    };

    /**
     * Set once in the constructor and passed unchanged to the comparer.
     */
    private final boolean _bUsePoint, _bUseCause, _bUseMessage;
}
