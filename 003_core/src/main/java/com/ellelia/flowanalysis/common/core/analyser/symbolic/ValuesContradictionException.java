/*
 * Signals that the symbolic simulation reached conflicting values, carrying a short message plus
 * detail text. The two factories build the assignment case, one from the two conflicting values
 * and one from the two regions involved.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;

public class ValuesContradictionException extends SymbolicSimulationException {

  private static final long serialVersionUID = 6272341695706497590L;

  public ValuesContradictionException(String message, Object additionalInfo) {
    super(message, additionalInfo);
  }

  public static ValuesContradictionException createAssignmentContradictionException(
    Value sourceValue, Value targetValue) {
    // The detail text names the target region's value first and the right-hand side value second.
    return new ValuesContradictionException(
      "Assignment contradiction.", "Target region value: " + targetValue + ", RHS value: " + sourceValue);
  }

  public static ValuesContradictionException createAssignmentContradictionException(
    Region lRegion, Region fromSubRegion) {
    return new ValuesContradictionException(
      "Assignment contradiction.",
      "Target region: " + lRegion + ", Source region: " + fromSubRegion);
  }
}
