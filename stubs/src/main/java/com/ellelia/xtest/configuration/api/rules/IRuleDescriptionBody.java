// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.configuration.api.rules;

import java.util.List;
import java.util.Map;

/**
 * Body of a rule description: named elements, each with its attributes.
 */
public interface IRuleDescriptionBody {

  /**
   * Returns the elements with the given name in the order they were given, or null when there are
   * none.
   */
  List<Element> getElements(String sName);

  /**
   * One element of a rule description body.
   */
  interface Element {

    Map<String, String> getAttributes();
  }
}
