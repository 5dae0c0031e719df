/*
 * Defines the C++ rule that reports tainted data written into buffers. getEnforcer loads the
 * buffer-write model and interprets it into write descriptors. It passes those, the rule
 * parameters and a tainted-data matchers bundle to a generic enforcer that reports this rule as
 * its descriptor. The parameter map and the matchers bundle are each built on first use and then
 * cached in fields for later calls.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedBufferInputModelInterpreter;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedBufferInputRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataMatchersBundle;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.security.AbstractTaintedDataModelFactory;
import com.ellelia.flowanalysis.cpp.core.utils.RuleParametersUtils;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

public class CppTaintedBufferInputRule extends Rule
{
  public CppTaintedBufferInputRule( String sAnalyzerId, IRuleDescription ruleDescription)
  {
    super( sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer( final ParameterizableMap params)
  {
    // A single model file supplies the buffer-write descriptions.
    @SuppressWarnings( "deprecation")
    InputStream[] modelUrls = new InputStream[] { CppCSFARuleStrategy.getModelStream( STRING_BUFFER_WRITE_MODEL)};
    final IModelersBuilder<TaintedBufferInputModelInterpreter.BufferWriteDescriptor> modelsInterpreter =
        UModels.buildModel( modelUrls, new TaintedBufferInputModelInterpreter());
    // The anonymous subclass only overrides getDescriptor, so that it returns this rule.
    return new TaintedBufferInputRuleEnforcer( params, modelsInterpreter,
        getMatchersBundle( params))
    {
      @Override
      public IRuleDescriptor getDescriptor()
      {
        return CppTaintedBufferInputRule.this;
      }
    };
  }
  
  @Override
  protected ParameterizableMap getRuleParametersMap()
  {
    // After the first call the cached map is returned as is, so later changes to defaults or the
    // test configuration are not picked up.
    if( _params != null)
    {
      return _params;
    }
    _params = super.getRuleParametersMap();
    // Applies the default security parameters with both flags off, then lets the test
    // configuration set aggressiveMode.
    RuleParametersUtils.setDefaultCtestSecurityParameters( this, _params, 
        false, false);
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, _params, 
        "aggressiveMode"); //$NON-NLS-1$
    return _params;
  }

  private ParameterizableMap _params;

  /**
   * Tainted data model file. Contains information about tainted buffer input sources. 
   */
  private static final String STRING_BUFFER_WRITE_MODEL = "bd-security-insecbufwrite.xml"; //$NON-NLS-1$

  /**
   * @return factory for tainted data matchers. Can be <code>null</code> if no tainted data matchers
   * are expected.
   */
  protected final AbstractTaintedDataModelFactory getFactory()
  {
    return CppCSFARuleStrategy.createTaintedDataModelFactory( getRuleDescription().getRuleId());
  }

  /**
   * Built once per rule instance by getMatchersBundle; stays null while no factory is available.
   */
  TaintedDataMatchersBundle _cachedMatchersBundle;

  /**
   * Returns matchers bundle for current rule.
   * 
   * @param params rule parameters
   * @return matchers bundle based on current rule definition.
   */
  @SuppressWarnings( "deprecation")
  private synchronized TaintedDataMatchersBundle getMatchersBundle(ParameterizableMap params)
  {
    // Synchronized, so concurrent callers build the bundle only once.
    if (_cachedMatchersBundle == null)
    {
      AbstractTaintedDataModelFactory factory = getFactory(); 
      boolean bLegacyMessage = 
        FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( getRuleDescription().getRuleId()); 
      // A null factory leaves the cache empty, so the next call tries again and this call returns
      // null. The bundle keeps the params of the call that built it, and params passed later are
      // ignored.
      _cachedMatchersBundle = 
        (factory != null)? new TaintedDataMatchersBundle( params, factory, bLegacyMessage) : _cachedMatchersBundle;
    }
    return _cachedMatchersBundle;
  }
  
  /**
   * @inheritDoc
   */
  @Override
  public String[] getErrorMessagePatterns()
  {
    // Four message patterns, in the order the constants are numbered.
    return new String[] { Messages.TAINTED_BUFFER_INPUT_ERROR_MESSAGE, 
                          Messages.TAINTED_BUFFER_INPUT_ERROR_MESSAGE2,
                          Messages.TAINTED_BUFFER_INPUT_ERROR_MESSAGE3,
                          Messages.TAINTED_BUFFER_INPUT_ERROR_MESSAGE4
                        };
  }

  /**
   * @inheritDoc
   */
  @Override
  public String getDefaultPointMessage()
  {
    return Messages.TAINTED_BUFFER_INPUT_POINT;
  }

  /**
   * @inheritDoc
   */
  @Override
  public String getDefaultCauseMessage()
  {
    return Messages.TAINTED_BUFFER_INPUT_CAUSE;
  }

  /**
   * @inheritDoc
   */
  protected String getTrackedVariablesMessage()
  {
    // Tracked variables use the shared tainted-data wording from the security models package.
    return com.ellelia.flowanalysis.common.language.models.security.Messages.TAINTED_DATA_RULE_VALUE;
  }
}
