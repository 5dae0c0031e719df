// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.results.api;

/**
 * A rule violation found by flow analysis: it has a cause location and the path leading to it.
 */
public interface IFlowAnalysisViolation extends IRuleViolation {

  int getId();

  IResultLocation getCauseLocation();

  IFlowAnalysisPathElement[] getPathElements();
}
