/*
 * Filters a rule's violations in two passes. Exact duplicates are removed through a HashSet. Then,
 * among violations with the same point and cause locations, only the earliest in the resulting
 * list is kept.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.xtest.common.UObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AbstractSubsequentlyUseRuleDuplicateHandler extends DuplicateHandler {

  private static final long serialVersionUID = 8907406321581666688L;

  @Override public List<FAViolation> handleDuplicatesImpl(List<FAViolation> violations)
  {
    //Remove violations that duplicate each other.
    violations = new ArrayList<FAViolation>(new HashSet<FAViolation>(violations));

    //Of violations sharing point and cause locations, keep only the first one.
    if(violations.size()<2)
      return violations;
    // The HashSet copy does not keep the input order, so which of two matching violations counts
    // as earliest follows the set's iteration order.
    List<FAViolation> violationsToReturn = new ArrayList<FAViolation>();
    int index = -1;
    for (FAViolation violation : violations) {
      index++;
      IPathElement pointElement = violation.getPointElement();
      IPathElement causeElement = violation.getCauseElement();

      // Violations lacking a point element or a cause element are not added to the result at all.
      if (pointElement != null && causeElement != null) {
        SourceLocation pointLocation = violation.getSourceLocation();
        SourceLocation causeLocation = violation.getCauseLocation();
        int index2 = -1;
        boolean shouldAddViolation = true;
        for (FAViolation violation2 : violations) {
          index2++;
          // Only entries before the current one are compared. For example, with A, B, C where C
          // shares both locations with A, C is dropped when it is compared with A at position 0.
          if(!(index2 < index) || !shouldAddViolation)
            break;
          if (   UObject.equals(pointLocation, violation2.getSourceLocation())
              &&  UObject.equals(causeLocation, violation2.getCauseLocation()) ) {
            shouldAddViolation = false;
          }
        }
        if(shouldAddViolation)
          violationsToReturn.add(violation);
      }
    }

    return violationsToReturn;
  }
}
