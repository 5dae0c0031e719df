// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.api;

/**
 * Service telling how the host runs and which settings hold sensitive values.
 */
public interface ISystemService {

  /**
   * @return whether the run is controlled by an IDE
   */
  boolean isIdeControlled();

  /**
   * @return whether the value of the setting with this key must not be shown as it is
   */
  boolean isSensitiveSetting(String sKey);

  /**
   * @return a form of the value that can be shown
   */
  String anonymizeSensitiveValue(String sValue);
}
