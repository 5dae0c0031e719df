/*
 * Builds resource-leak rule enforcers from a parameter map and caches what it derives from that
 * map, so repeated calls with an equal map share one matcher, modelers builder and parameter set.
 * getEnforcer asks getParametersBundle for a bundle, which is rebuilt only when the incoming map
 * is not equal to the last one seen. The bundle reads "storeByTPMethods" and "patternName",
 * creates ResourceLeaksParameters through the overridable getRuleEnforcerParameters, and derives
 * the matcher and builder from the built-in open-resource models. Subclasses can supply extra
 * store model streams and a memory descriptor by overriding the two protected hooks.
 */
package com.ellelia.flowanalysis.common.core.rules.leaks;

import com.ellelia.flowanalysis.common.core.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.flowanalysis.common.core.checker.rule.AbstractResourceLeaksRule;
import com.ellelia.flowanalysis.common.core.checker.rule.ResourceLeaksParameters;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.checker.standards.Messages;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;
import java.util.Map;

public abstract class ResourceLeaksRule extends AbstractResourceLeaksRule {

  /**
   * Passed unchanged to every enforcer this rule creates; the two-argument constructor sets it to
   * 1.
   */
  private final int _maxPenalty;

  /**
   * The bundle and the map it was built from change together, and only inside the synchronized
   * getParametersBundle, so they always describe the same parameters.
   */
  private ParametersBundle _cachedParametersBundle;
  /**
   * Starts null, so by the equals contract the first call to getParametersBundle always builds a
   * bundle.
   */
  private ParameterizableMap _cachedParameters;

  public ResourceLeaksRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    this(sAnalyzerId, ruleDescription, 1);
  }

  public ResourceLeaksRule(String sAnalyzerId, IRuleDescription ruleDescription, int maxPenalty) {
    super( sAnalyzerId, ruleDescription);
    _maxPenalty = maxPenalty;
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    // Maps that are equal to the previous call's map get the same bundle object, so its matcher
    // and builder are reused rather than rebuilt.
    final ParametersBundle bundle = getParametersBundle(params);
    
    // The enforcer is an anonymous subclass that reports this rule as its descriptor and answers
    // false to dontConsiderStoringOfResourcesToFields.
    return new ResourceLeaksRuleEnforcer( bundle.getResourceMatcher(), 
      bundle.getModelersBuilder(), bundle.getRuleParameters(), 
      getStoreResourceModelStreams(), params, _maxPenalty ) {

      @Override
      public IRuleDescriptor getDescriptor() {
        return ResourceLeaksRule.this;
      }

      @Override
      public boolean dontConsiderStoringOfResourcesToFields() {
        return false;
      }
    };
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    final ParameterizableMap map = super.getRuleParametersMap();
    // The two test-config entries are added to the inherited map only when areStoreParametersUsed
    // is true; otherwise the inherited map is returned as is.
    if(areStoreParametersUsed())
    {
      RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, map, "patternNameMethodsStore");
      RuleTestConfigParamsReader.addParamFromTestConfig( this, map, "patternName" );
    }
    return map;
  }

  protected InputStream[] getStoreResourceModelStreams() {
    // By default no extra store models are given to the enforcer.
    return UIO.EMPTY_MODEL_STREAMS;
  }

  protected ResourceMethodDescriptor getMemoryDescriptor(Map<String, Boolean> dontReportAtTerminationMap) {
    // Returns null here; the lazy getter in getRuleEnforcerParameters calls this with its own
    // termination map.
    return null;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.LEAK_RULE_SHOW_CAUSED_STATE_CHANGE_MESSAGE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.LEAK_RULE_SHOW_ASSERTION_FAILS_MESSAGE;
  }

  @Override
  public String getTrackedVariablesMessage() {
    return Messages.LEAK_RULE_VALUE;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.ParameterizableResourceLeaksRule_Error_Message_Pattern };
  }

  /**
   * Lookup that tolerates a missing key: when "storeByTPMethods" is absent, getBooleanValue
   * returns null and defaultValue false is used instead.
   */
  protected boolean getBooleanValue(ParameterizableMap params, String key, boolean defaultValue) {
    Boolean result = params.getBooleanValue( key );
    return result == null ? defaultValue : result;

  }

  /**
   * The second constructor flag is fixed at false, and each of the three customizations maps an
   * API index to the preference key for its aspect: allocation for open, close methods for close,
   * check methods for check.
   */
  protected ResourceLeaksParameters getRuleEnforcerParameters( boolean thirdPartyMethodsStoreAny,
    String thirdPartyMethodsPattern ) {
    return new ResourceLeaksParameters( thirdPartyMethodsStoreAny, false, 
      new ResourceLeaksParameters.ModelMethodsCustomization[] {
        new ResourceLeaksParameters.ModelMethodsCustomization( ModelAspectId.OPEN_RESOURCE_MODEL ) {
          @Override
          protected String getPreferencesKey( int apiIndex) {
            return UFlowAnalysisPreferences.getAllocationMethodsPreferenceKey(apiIndex);
          }
        },
        new ResourceLeaksParameters.ModelMethodsCustomization( ModelAspectId.CLOSE_RESOURCE_MODEL ) {
          @Override
          protected String getPreferencesKey( int apiIndex) {
            return UFlowAnalysisPreferences.getCloseMethodsPreferenceKey(apiIndex);
          }
        },
        new ResourceLeaksParameters.ModelMethodsCustomization( ModelAspectId.CHECK_RESOURCE_MODEL ) {
          @Override
          protected String getPreferencesKey( int apiIndex) {
            return UFlowAnalysisPreferences.getCheckMethodsPreferenceKey(apiIndex);
          }
        },
        }, "com.ellelia.xtest.checker.flowanalysis.resources.apis") {

        // Computed on the first call and kept for this parameters object; if the outer hook
        // returns null, the next call asks it again.
        private ResourceMethodDescriptor _memoryDescriptor = null;
        @Override
        public ResourceMethodDescriptor getMemoryDescriptor() {
            if (_memoryDescriptor == null) {
                _memoryDescriptor = ResourceLeaksRule.this.getMemoryDescriptor(_dontReportAtTerminationMap);
            }
            return _memoryDescriptor;
        }
      };
  }

  /**
   * Compares by equals, not identity. For example, calling with map A, then with a map equal to A
   * returns the cached bundle, while a different map B builds a new bundle and replaces both cache
   * fields.
   */
  private synchronized ParametersBundle getParametersBundle(ParameterizableMap params)
  {
    if(!params.equals(this._cachedParameters))
    {
      this._cachedParametersBundle = new ParametersBundle(params);
      this._cachedParameters = params;
    }
    return this._cachedParametersBundle;
  }
  
  /**
   * Non-static so its constructor can call the outer instance's overridable getBooleanValue and
   * getRuleEnforcerParameters.
   */
  private class ParametersBundle
  {
    private final ResourceLeaksParameters _ruleParams;
    private final AbstractMethodMatcher _resourceMatcher;
    @SuppressWarnings("rawtypes")
    private final IModelersBuilder<ModelMethodDescriptor> _modelersBuilder;
    
    
    @SuppressWarnings("unchecked")
    ParametersBundle(ParameterizableMap params)
    {
      // A missing "storeByTPMethods" value defaults to false.
      boolean thirdPartyMethodsStoreAny = getBooleanValue( params, "storeByTPMethods", false );
      String thirdPartyMethodsPattern = params.getStringValue( "patternName" );
      
      this._ruleParams = getRuleEnforcerParameters( thirdPartyMethodsStoreAny, 
        thirdPartyMethodsPattern);
      
      // The built-in open-resource model streams are passed to both the matcher and the modelers
      // builder.
      InputStream[] builtinModels = UModels.getXmlModels(ModelAspectId.OPEN_RESOURCE_MODEL);
      this._resourceMatcher = this._ruleParams.getResourceMatcher(builtinModels);
      this._modelersBuilder = this._ruleParams.getModelersBuilder(builtinModels);
    }
    
    ResourceLeaksParameters getRuleParameters()
    {
      return this._ruleParams;
    }
    
    @SuppressWarnings("rawtypes")
    AbstractMethodMatcher getResourceMatcher()
    {
      return this._resourceMatcher;
    }
    
    @SuppressWarnings("rawtypes")
    IModelersBuilder<ModelMethodDescriptor> getModelersBuilder()
    {
      return this._modelersBuilder;
    }
  }
}
