/*
 * Holds a violation's rule id, message, violation id and element strings, with the element list
 * stored exactly as passed in. COMPARATOR orders instances by rule id, then message, then
 * violation id. The element list plays no part in that order.
 */
package com.ellelia.flowanalysis.common.core.checker;

import java.util.Comparator;
import java.util.List;

class DetailedViolationInfo {

  private final String _ruleId;
  private final String _message;
  private final String _violationId;
  private final List<String> _elements;

  public DetailedViolationInfo(String ruleId, String message, String violationId, List<String> elements) {
    _ruleId = ruleId;
    _message = message;
    _violationId = violationId;
    _elements = elements;
  }

  public String getRuleId() {
    return _ruleId;
  }

  public String getMessage() {
    return _message;
  }

  public String getViolationId() {
    return _violationId;
  }

  public List<String> getElements() {
    return _elements;
  }

  private static final class DetailedViolationInfoComparator implements Comparator<DetailedViolationInfo> {

    public int compare(DetailedViolationInfo o1, DetailedViolationInfo o2) {
      return getCompareString(o1).compareTo(getCompareString(o2));
    }

    /**
     * Joins the three fields with "$", for example "r1$msg$v1", and compares the strings. A "$"
     * inside a field can therefore shift the order, and null fields appear as "null".
     */
    private String getCompareString(DetailedViolationInfo info) {
      StringBuilder sbResult = new StringBuilder();

      sbResult.append(info._ruleId).append("$"); //$NON-NLS-1$
      sbResult.append(info._message).append("$"); //$NON-NLS-1$
      sbResult.append(info._violationId);

      return sbResult.toString();
    }
  }

  public static final DetailedViolationInfoComparator COMPARATOR = new DetailedViolationInfoComparator();
}
