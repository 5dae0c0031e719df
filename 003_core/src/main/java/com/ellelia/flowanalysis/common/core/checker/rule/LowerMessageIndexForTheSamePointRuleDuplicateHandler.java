/*
 * Filters duplicate violations by message priority, bucketing each violation by the index of the
 * message pattern it matches; unmatched ones go to bucket 0, and lower indexes win. A violation
 * with a point element is dropped when any violation in a lower bucket has an equal point element,
 * while those without a point element are always kept. The survivors then go through the standard
 * point-based duplicate handling.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.util.UMessage;

import java.util.ArrayList;
import java.util.List;

public class LowerMessageIndexForTheSamePointRuleDuplicateHandler extends DuplicateHandler {

    private static final long serialVersionUID = 5188816842404762516L;

    /**
     * The order of the patterns sets the priority, with index 0 ranking highest.
     */
    private final String[] _aMessagePatterns;

    public LowerMessageIndexForTheSamePointRuleDuplicateHandler(String[] aMessagePatterns)
    {
        _aMessagePatterns = aMessagePatterns;
    }

    @Override
    public List<FAViolation> handleDuplicatesImpl(List<FAViolation> violations)
    {
        List<List<FAViolation>> viols = new ArrayList<List<FAViolation>>();
        for (int i = 0; i < _aMessagePatterns.length; ++i) {
            viols.add(new ArrayList<FAViolation>());
        }

        for (FAViolation violation : violations) {
            int index = UMessage.getIndexOfMessage(_aMessagePatterns, violation.getMessage());
            // Unmatched messages rank with the first pattern.
            if (index == -1) {
                index = 0;
            }
            viols.get(index).add(violation);
        }

        List<FAViolation> result = new ArrayList<FAViolation>();
        for (int i = 0; i < viols.size(); ++i) {
            for (FAViolation violation : viols.get(i)) {
                IPathElement point = violation.getPointElement();
                if (point == null) {
                    result.add(violation);
                } else {
                    boolean bAdd = true;
                    // Only lower buckets are checked; equal points within one bucket are left to
                    // the POINT handler.
                    for (int j = 0; j < i; ++j) {
                        for (FAViolation viol : viols.get(j)) {
                            if (point.equals(viol.getPointElement())) {
                                bAdd = false;
                            }
                        }
                    }
                    if (bAdd) {
                        result.add(violation);
                    }
                }
            }
        }

        return DuplicateHandler.POINT.handleDuplicatesImpl(result);
    }
}
