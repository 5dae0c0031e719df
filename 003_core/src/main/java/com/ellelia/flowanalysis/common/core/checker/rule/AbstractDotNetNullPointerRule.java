/*
 * Extends the common null-pointer rule with .NET-specific parameters and defaults.
 * getRuleParametersMap takes the base map, then adds the as-operator flag and the
 * potential-null-returners method list from the test configuration, while
 * getDefaultNullCheckingMethodsValue supplies the text the base class passes as the default for
 * the null-checkers preference.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class AbstractDotNetNullPointerRule extends AbstractNullPointerRule
{
  public static final String POTENTIAL_NULL_RETURNERS = "potentialNullReturners";
  public static final String AS_OPERATOR_IS_SOURCE_OF_NULL = "asOperatorIsSourceOfNull";

  /**
   * Four ';'-terminated entries, each a '|'-separated list of key=value fields naming a method,
   * its declaring type and the value it returns for a null argument; the base class decodes it
   * through UTableViewer.
   */
  private static final String NULL_CHECKING_METHODS_DEFAULT_VALUE_DOTNET =
    "active=true|name=IsNullOrEmpty|type=System.String|valueReturnedWhenParameterIsNull=true|defsInSubClasses=true|;"
    + "active=true|name=IsNullOrWhiteSpace|type=System.String|valueReturnedWhenParameterIsNull=true|defsInSubClasses=true|;"
    + "active=true|name=Exists|type=System.IO.File|valueReturnedWhenParameterIsNull=false|defsInSubClasses=true|;"
    + "active=true|name=Exists|type=System.IO.Directory|valueReturnedWhenParameterIsNull=false|defsInSubClasses=true|;";

  protected AbstractDotNetNullPointerRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  protected ParameterizableMap getRuleParametersMap( )
  {
    // Calling super first keeps the null-checking list and visibility settings from
    // AbstractNullPointerRule in the same map.
    ParameterizableMap result = super.getRuleParametersMap( );

    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, AS_OPERATOR_IS_SOURCE_OF_NULL );
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this, result, POTENTIAL_NULL_RETURNERS, true );

    return result;
  }

  @Override
  protected String getDefaultNullCheckingMethodsValue( )
  {
    return NULL_CHECKING_METHODS_DEFAULT_VALUE_DOTNET;
  }
}
