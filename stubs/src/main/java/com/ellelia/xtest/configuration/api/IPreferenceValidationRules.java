// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.configuration.api;

import java.util.Properties;

/**
 * Tells the host which preference values are valid and which messages to give for invalid ones.
 */
public interface IPreferenceValidationRules {

  Properties getRules(Properties preferences);

  Properties getMessages(Properties preferences);
}
