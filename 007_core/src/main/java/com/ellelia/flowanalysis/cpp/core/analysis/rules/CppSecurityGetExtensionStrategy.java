/*
 * Builds the tainted-data extension that bounds-checking rules use to recognise values from
 * tainted sources. getExtension wraps a matchers bundle from prepareMatchersBundle, which combines
 * the custom tainted-data factory with the rule's own model factory and reads the rule's
 * legacy-message setting.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.rule.AbstractBoundsCheckingRule;
import com.ellelia.flowanalysis.common.core.checker.rule.ParameterizableCustomTaintedDataRule;
import com.ellelia.flowanalysis.common.core.rules.backward.array.IBoundsCheckingRuleExtension;
import com.ellelia.flowanalysis.common.core.rules.backward.array.TaintedDataExtension;
import com.ellelia.flowanalysis.common.core.rules.security.CompositeTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataMatchersBundle;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.AbstractTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.util.logger.Logger;

/**
 * Extension strategy providing tainted data extensions for security rules
 */
public class CppSecurityGetExtensionStrategy implements AbstractBoundsCheckingRule.IExtensionStrategy
{
  /**
   * @inheritDoc
   */
  public IBoundsCheckingRuleExtension getExtension(String sCompleteId, ParameterizableMap params)
  {
    return new TaintedDataExtension( prepareMatchersBundle( sCompleteId, params), sCompleteId);
  }

  /**
   * Sets up a tainted data matcher bundle
   * 
   * @param sCompleteId Complete ID of this rule
   * @param params rule parameters
   * @return TaintedDataMatchersBundle
   */
  protected TaintedDataMatchersBundle prepareMatchersBundle( String sCompleteId,
      ParameterizableMap params)
  {
    // The rule-specific factory is looked up by the complete rule id and may be null.
    AbstractTaintedDataModelFactory factory = CppCSFARuleStrategy.createTaintedDataModelFactory( sCompleteId);
    if( factory == null)
    {
      Logger.INSTANCE.warn( "Tainted data model factory is null!"); //$NON-NLS-1$
      // Without a rule factory, only the custom tainted-data definitions are used.
      factory = ParameterizableCustomTaintedDataRule.getCustomFactory();
    }
    else
    {
      // The custom factory comes first and the rule's own factory second, combined into one
      // composite.
      factory = new CompositeTaintedDataModelFactory(
          new AbstractTaintedDataModelFactory[] {
              ParameterizableCustomTaintedDataRule.getCustomFactory(), 
              factory});
    }
    // Legacy message wording is a global setting kept per rule id.
    boolean bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( sCompleteId);
    return new TaintedDataMatchersBundle( params, factory, bLegacyMessage);
  }
}
