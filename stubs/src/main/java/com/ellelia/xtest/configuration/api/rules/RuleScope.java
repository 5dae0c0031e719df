// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.configuration.api.rules;

/**
 * Scope a rule description applies to. No caller in this project uses a value of it.
 */
public enum RuleScope {
}
