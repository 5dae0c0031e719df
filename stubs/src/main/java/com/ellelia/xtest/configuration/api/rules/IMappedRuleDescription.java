// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.configuration.api.rules;

/**
 * A rule description mapped onto another one, which it can return.
 */
public interface IMappedRuleDescription extends IRuleDescription {

  IRuleDescription getOriginal();
}
