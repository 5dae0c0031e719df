// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.analyzers.api;

/**
 * Identification of an analyzer for the host.
 */
public interface IAnalyzerInfo {

  String getId();

  String getName();

  String getVersion();

  String getMessage();
}
