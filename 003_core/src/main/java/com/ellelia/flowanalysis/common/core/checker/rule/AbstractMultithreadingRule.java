/*
 * Adds multithreading parameters to a plain Rule: getRuleParametersMap fills the inherited map
 * first, then a fresh MultithreadingRuleParameters writes its entries into that same map, which is
 * returned.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class AbstractMultithreadingRule extends Rule
{
  protected AbstractMultithreadingRule( final String sAnalyzerId,
                                        final IRuleDescription ruleDescription )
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
