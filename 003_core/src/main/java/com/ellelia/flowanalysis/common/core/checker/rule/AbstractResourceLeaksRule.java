/*
 * Base for resource-leak rules that declares the parameter names for storing resources and reads
 * one of them. getRuleParametersMap adds the storeByTPMethods flag from the test configuration
 * only when areStoreParametersUsed returns true, which it does unless a subclass overrides it.
 * fromMap turns a built map into ResourceParameters.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.leaks.ResourceParameters;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class AbstractResourceLeaksRule extends Rule
{
  /** determines if methods that store resource leaking object as a parameter
   * should be considered when tracking the object
   */
  public static final String THIRD_PARTY_METHOD_STORE_ANY = "storeByTPMethods";
  /** parameters of potentially hosting methods that are able to store the object.
  *
  */
  public static final String THIRD_PARTY_METHOD_STORE_HOSTING_PARAMS = "nonMemberMethodsStoreResource";
  public static final String THIRD_PARTY_METHOD_STORE_NAME_PATTERN = "patternNameMethodsStore";
  public static final String THIRD_PARTY_METHOD_PATTERN = "patternName";
  public static final String FIELDS_STORE_RESOURCES_PATTERN = "fieldsStoreResources";

  protected AbstractResourceLeaksRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  protected boolean areStoreParametersUsed( )
  {
    return true;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap( )
  {
    ParameterizableMap result = super.getRuleParametersMap( );

    // A subclass returning false leaves the flag out of the map, so the key is then absent when
    // fromMap reads it.
    if( areStoreParametersUsed() ){
      RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, THIRD_PARTY_METHOD_STORE_ANY );
    }

    return result;
  }

  public static ResourceParameters fromMap( ParameterizableMap params )
  {
    // The second ResourceParameters argument is always false here, whatever the map holds.
    return new ResourceParameters(
        params.getBooleanValue( THIRD_PARTY_METHOD_STORE_ANY ),
        false);
  }
}
