// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

/**
 * Shared string literals.
 */
public interface IStringConstants {
  /** The platform line separator, as reported by the running JVM. */
  String LINE_SEPARATOR = System.lineSeparator();
}
