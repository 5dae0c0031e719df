// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

import java.util.Arrays;

/**
 * Null-safe equality and hashing. Arrays are compared and hashed by their contents.
 */
public final class UObject {

  private UObject() {
  }

  public static boolean equals(Object o1, Object o2) {
    if (o1 == o2) {
      return true;
    }
    if (o1 == null || o2 == null) {
      return false;
    }
    if (o1.getClass().isArray() && o2.getClass().isArray()) {
      return Arrays.deepEquals(new Object[] { o1 }, new Object[] { o2 });
    }
    return o1.equals(o2);
  }

  /**
   * @return 0 for null, otherwise the object's hash (an array's is built from its contents)
   */
  public static int hashCode(Object o) {
    if (o == null) {
      return 0;
    }
    if (o.getClass().isArray()) {
      return Arrays.deepHashCode(new Object[] { o });
    }
    return o.hashCode();
  }
}
