// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.configuration.api;

import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Service context that also carries the test configuration being run.
 */
public interface ITestConfigurationServiceContext extends IParasoftServiceContext {

  ITestConfiguration getTestConfiguration();
}
