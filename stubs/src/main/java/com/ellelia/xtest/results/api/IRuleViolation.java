// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.results.api;

import java.util.Set;

/**
 * A violation of a rule, reported at a location.
 */
public interface IRuleViolation extends IResult {

  String getRuleId();

  String getAnalyzerId();

  String getLanguageId();

  String getNamespace();

  IResultLocation getResultLocation();

  Set<String> getAttributeNames();

  String getAttribute(String sName);

  String getMessage();
}
