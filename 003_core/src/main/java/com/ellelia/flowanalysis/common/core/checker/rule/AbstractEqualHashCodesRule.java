/*
 * Base for rules that compare equals and hash-code behavior, parameterized by subclasses through
 * getEqualsMethodName and getHashCodeMethodName and by a constructor flag. getEnforcer builds an
 * EqualHashCodesRuleEnforcer with that flag, and createNewRuleData wraps a fresh
 * EqualHashCodesRulePostProcessor around a Map<Boolean, List<FAViolation>> collection. Violation
 * validation is switched off, and the message pattern and cause are formatted with the equals
 * method name substituted in.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.rules.EqualHashCodesRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.EqualHashCodesRuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.EqualHashCodesRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.List;
import java.util.Map;

public abstract class AbstractEqualHashCodesRule extends Rule
{

  /**
   * Fixed at construction and handed to each enforcer that getEnforcer creates; the enforcer
   * decides how it is used.
   */
  private final boolean _shouldHashCodeBeDifferent;

  protected AbstractEqualHashCodesRule( String sAnalyzerId,
                                        IRuleDescription ruleDescription,
                                        boolean shouldHashCodesBeDifferent )
  {
    super( sAnalyzerId, ruleDescription );
    _shouldHashCodeBeDifferent = shouldHashCodesBeDifferent;
  }

  
  @Override
  public String[] getErrorMessagePatterns( )
  {
    return new String[] { UFormat.format( Messages.EQUAL_HASH_CODES_MESSAGE,
                                          new Object[] { getEqualsMethodName( ) } ) };
  }

  @Override
  public String getDefaultCauseMessage( )
  { 
    return UFormat.format( Messages.EQUAL_HASH_CODES_CAUSE, new Object[] { getEqualsMethodName( ) } );
  }

  @Override
  public String getDefaultPointMessage( )
  {
    return Messages.EQUAL_HASH_CODES_POINT;
  }

  
  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap parameters )
  {
    // The anonymous subclass ties each enforcer back to this outer rule instance, so getDescriptor
    // reports the concrete subclass rather than a separate descriptor.
    return new EqualHashCodesRuleEnforcer( parameters, _shouldHashCodeBeDifferent ) 
      {
        @Override
        public IRuleDescriptor getDescriptor( )
        {
          return AbstractEqualHashCodesRule.this;
        }
      };
  }
  
  @Override
  public IRulePostProcessor getRulePostProcessor( )
  {
    return new EqualHashCodesRulePostProcessor(); 
  }
  
  @Override
  public RuleEnforcerData<Map<Boolean, List<FAViolation>>> createNewRuleData( )
  {
    // getRulePostProcessor returns a new instance on each call, so every rule data object gets its
    // own post-processor.
    return new EqualHashCodesRuleEnforcerData( getRulePostProcessor( ) );
  }
  
  @Override
  public boolean usesViolationValidation( )
  {
    return false;
  }

  public abstract String getEqualsMethodName( );
  
  public abstract String getHashCodeMethodName( );
}
