// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.scope.api;

import com.ellelia.xtest.common.api.ITestableInput;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Attributes the host's scope machinery attaches to testable inputs. An input is accepted into the
 * analyzed scope unless the host marked it as not accepted (for example, filtered out by the scope
 * settings).
 */
public final class ScopeAttributes {

  private static final Map<ITestableInput, Boolean> _ACCEPTED = Collections.synchronizedMap(new WeakHashMap<>());

  private ScopeAttributes() {
    // utility class
  }

  /**
   * Marks the input as accepted or not accepted into the analyzed scope.
   */
  public static void setAccepted(ITestableInput input, boolean bAccepted) {
    _ACCEPTED.put(input, Boolean.valueOf(bAccepted));
  }

  public static boolean isAccepted(ITestableInput input) {
    Boolean accepted = _ACCEPTED.get(input);
    return accepted == null || accepted.booleanValue();
  }
}
