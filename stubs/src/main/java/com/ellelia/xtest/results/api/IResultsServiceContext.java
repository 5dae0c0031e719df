// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.results.api;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

/**
 * Service context that also takes setup results from the analyzer.
 */
public interface IResultsServiceContext extends ITestConfigurationServiceContext {

  void reportSetupResult(ISetupResult result);
}
