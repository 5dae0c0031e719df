/*
 * Removes duplicate violations separately within groups of message kinds. Message patterns are
 * taken in pairs, and violations matching the same pair are deduplicated together by the
 * point-based handler. Violations from different pairs are never merged.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.rules.util.UMessage;

import java.util.ArrayList;
import java.util.List;

public class BadShiftRuleDuplicateHandler extends DuplicateHandler {

  private static final long serialVersionUID = 4014771974221878522L;

  private final String[] _aMessagePatterns;

  public BadShiftRuleDuplicateHandler(String[] aMessagePatterns) {
    _aMessagePatterns = aMessagePatterns;
  }

  @Override
  public List<FAViolation> handleDuplicatesImpl(List<FAViolation> violations) {
    // With 7 patterns, the loop creates 4 lists, for pattern indexes 0-1, 2-3, 4-5 and 6.
    List<List<FAViolation>> viols = new ArrayList<List<FAViolation>>();
    // One list per pair of message patterns; unknown messages go to the first list
    for (int i = 0; i < _aMessagePatterns.length; i += 2) {
      viols.add(new ArrayList<FAViolation>());
    }
    for (FAViolation violation : violations) {
      int index = UMessage.getIndexOfMessage(_aMessagePatterns, violation.getMessage());
      if (index == -1) {
        index = 0;
      }
      // Integer division maps pattern 3 to list 1, together with pattern 2.
      viols.get(index / 2).add(violation);
    }
    List<FAViolation> result = new ArrayList<FAViolation>();
    // Duplicate handler is being applied to every single list
    for (List<FAViolation> list : viols) {
      result.addAll(DuplicateHandler.POINT.handleDuplicatesImpl(list));
    }
    return result;
  }
}
