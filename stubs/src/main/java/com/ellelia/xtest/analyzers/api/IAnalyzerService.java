// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.analyzers.api;

import com.ellelia.xtest.services.api.IParasoftService;

/**
 * An analyzer offered to the host as a service.
 */
public interface IAnalyzerService extends IParasoftService {

  IAnalyzerInfo getAnalyzerInfo();
}
