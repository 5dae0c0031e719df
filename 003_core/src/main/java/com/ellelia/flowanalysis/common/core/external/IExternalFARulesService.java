/*
 * Service contract that maps the collection of rule descriptions chosen to run onto the flow
 * analysis Rule objects that enforce them.
 */
package com.ellelia.flowanalysis.common.core.external;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Collection;

public interface IExternalFARulesService extends IParasoftService {
    public Collection<Rule> getRules(Collection<IRuleDescription> rulesToRun);
}
