/*
 * Composite-rule counterpart of AbstractMultithreadingRule: getRuleParametersMap builds the
 * inherited parameter map, then lets a newly created MultithreadingRuleParameters add the
 * multithreading settings to that same map before returning it to the caller.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class AbstractMultithreadingCompositeRule extends CompositeRule
{
  protected AbstractMultithreadingCompositeRule( String sAnalyzerId,
                                                 IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  protected ParameterizableMap getRuleParametersMap( )
  {
    ParameterizableMap result = super.getRuleParametersMap( );
    new MultithreadingRuleParameters( )
      .addParametersToMap( result );

    return result;
  }
}
