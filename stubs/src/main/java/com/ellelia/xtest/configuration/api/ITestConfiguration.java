// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.configuration.api;

import java.util.Properties;

/**
 * A test configuration: a named set of properties (enabled rules, their parameters and options).
 */
public interface ITestConfiguration {

  String getName();

  Properties getProperties();
}
