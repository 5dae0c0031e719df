// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.analyzers.api;

import com.ellelia.xtest.results.api.IResult;

/**
 * Result telling how long an analyzer ran.
 */
public interface IAnalyzerStatisticsResult extends IResult {

  String getAnalysisType();

  String getId();

  String getMessage();

  /**
   * Returns the running time in milliseconds.
   */
  long getTime();
}
