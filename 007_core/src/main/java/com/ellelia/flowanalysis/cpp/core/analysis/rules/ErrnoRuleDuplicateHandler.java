/*
 * Removes duplicate errno violations separately for each message pattern. Violations are sorted
 * into buckets by the pattern their message matches, each bucket goes through the POINT handler,
 * and the results are joined in pattern order.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.util.UMessage;

import java.util.ArrayList;
import java.util.List;

public class ErrnoRuleDuplicateHandler extends DuplicateHandler {

  private static final long serialVersionUID = 4014771974221878522L;
  
  private final String[] _aMessagePatterns;

  public ErrnoRuleDuplicateHandler(String[] aMessagePatterns) {
    this._aMessagePatterns = aMessagePatterns;
  }
  
  @Override
  public List<FAViolation> handleDuplicatesImpl(List<FAViolation> violations) {
    List<List<FAViolation>> viols = new ArrayList<List<FAViolation>>();

    // One bucket per pattern, at the same index as the pattern.
    for (int i = 0; i < _aMessagePatterns.length; i++) {
      viols.add(new ArrayList<FAViolation>());
    }

    for (FAViolation violation : violations) {
      int index = UMessage.getIndexOfMessage(_aMessagePatterns, violation.getMessage());
      // A message that matches no pattern goes into the first bucket rather than being dropped.
      if (index == -1) {
        index = 0;
      }
      List<FAViolation> indexViols = viols.get(index);
      indexViols.add(violation);
    }

    List<FAViolation> result = new ArrayList<FAViolation>();
    for (List<FAViolation> indexViols : viols) {
      // Deduplicating each bucket on its own keeps violations with different patterns from being
      // merged with each other.
      result.addAll(POINT.handleDuplicatesImpl(indexViols));
    }
    return result;
  }
}
