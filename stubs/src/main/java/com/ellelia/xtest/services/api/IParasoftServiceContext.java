// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.services.api;

import java.util.Properties;

/**
 * Context handed to services by the host; it carries the user preferences.
 */
public interface IParasoftServiceContext {

  Properties getPreferences();
}
