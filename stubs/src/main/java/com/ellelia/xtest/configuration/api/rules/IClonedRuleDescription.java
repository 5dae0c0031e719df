// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.configuration.api.rules;

/**
 * A rule description cloned from another one, which it can return.
 */
public interface IClonedRuleDescription extends IRuleDescription {

  IRuleDescription getOriginal();
}
