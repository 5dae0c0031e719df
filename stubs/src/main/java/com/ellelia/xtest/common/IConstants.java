// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

/**
 * Shared empty arrays, so callers need not allocate a fresh empty array each time.
 */
public interface IConstants {
  byte[] EMPTY_BYTE_ARRAY = new byte[0];
  int[] EMPTY_INT_ARRAY = new int[0];
}
