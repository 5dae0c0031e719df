/*
 * Wraps an existing flow analysis violation in a final subclass whose equality also covers two
 * string attributes. The constructor passes the values read from the given violation to the parent
 * constructor, with the rule descriptor given here in place of the violation's own. equals and
 * hashCode then extend the inherited comparison with the values stored under the two attribute
 * keys declared below.
 */
package com.ellelia.flowanalysis.common.core.checker.dev;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.xtest.common.UObject;

public final class DevFlowAnalysisViolation extends FAViolation {
  
  /**
   * Attribute keys read by equals and hashCode; two violations that differ only in these attribute
   * values are not equal.
   */
  public static final String INFEASIBILITY_REASON = "infReason";

  public static final String CMP_STATUS = "cmpStatus";


  private static final long serialVersionUID = -8133926992966392841L;

  
  public DevFlowAnalysisViolation(FAViolation violation, IRuleDescriptor ruleDescriptor) {
    // The rule descriptor argument replaces the copied one, and one position is passed null rather
    // than a value read from the source violation.
    super(violation.getSourceLocationDescriptor(),
        violation.getId(),
        violation.getLanguageId(),
        violation.getAnalyzerId(),
        violation.getRuleId(),
        ruleDescriptor,
        violation.getCauseLocationDescriptor(),
        violation.getMessage(),
        violation.getCauseMessage(),
        violation.getPointMessage(),
        violation.getTrackedVariablesMessages(),
        violation.getElementDescriptors(),
        null,
        violation.getCauseElement(),
        violation.getPointElement(),
        violation.getPathSize(),
        violation.getPathDump());
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match, so a plain FAViolation or any other subclass is never equal to this one,
    // even with the same fields.
    if (DevFlowAnalysisViolation.class != obj.getClass()) {
      return false;
    }
    DevFlowAnalysisViolation violation = (DevFlowAnalysisViolation) obj;
    if(!areViolationsEqual(violation)) {
      return false;
    }
    if(!UObject.equals(getAttribute(CMP_STATUS), violation.getAttribute(CMP_STATUS))) {
      return false;
    }
    if(!UObject.equals(getAttribute(INFEASIBILITY_REASON), violation.getAttribute(INFEASIBILITY_REASON))) {
      return false;
    }
    return true;
  }
  
  @Override
  public int hashCode() {
    int result = super.hashCode();
    String tmp = getAttribute(DevFlowAnalysisViolation.INFEASIBILITY_REASON);
    if (tmp != null) {
      // Each present attribute adds 31 plus its hash, so an absent attribute adds nothing;
      // swapping the two values between keys gives the same hash.
      result += 31 + tmp.hashCode();
    }
    tmp = getAttribute(DevFlowAnalysisViolation.CMP_STATUS);
    if (tmp != null) {
      result += 31 + tmp.hashCode();
    }
    return result;
  }
}
