// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.results.api;

/**
 * Marks a violation that may be changed after it was created (no caller in this project changes
 * one through this type).
 */
public interface IModifiableViolation {
}
