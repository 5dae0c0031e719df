// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.configuration.api.rules;

import java.util.Collection;

/**
 * Gives the rule descriptions known to the host.
 */
public interface IRulesService {

  /**
   * Returns the descriptions of all rules run by the given analyzer, in a stable order.
   */
  Collection<IRuleDescription> getRules(String sAnalyzerId);
}
