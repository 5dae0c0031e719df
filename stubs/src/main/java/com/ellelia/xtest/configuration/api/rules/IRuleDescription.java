// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.configuration.api.rules;

import java.util.Map;

/**
 * Description of one rule: its id, the analyzer running it, the separator used to build the keys
 * of its parameters, its default parameters and a body naming its implementation.
 */
public interface IRuleDescription {

  String getRuleId();

  String getAnalyzerId();

  char getSeparator();

  Map<String, String> getDefaultParameters();

  IRuleDescriptionBody getBody();
}
