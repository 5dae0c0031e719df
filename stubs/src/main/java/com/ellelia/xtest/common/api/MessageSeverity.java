// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.api;

/**
 * Importance of a message, declared from the least to the most important, so that
 * {@link #compareTo(Enum)} orders severities by importance.
 */
public enum MessageSeverity {
  LOW,
  NORMAL,
  HIGH
}
