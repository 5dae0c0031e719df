/*
 * Composite tainted-data rule whose enforcer is a NewTaintedDataRuleEnforcer fed a matchers
 * bundle. The bundle is cached against the last parameter map, so repeated enforcer requests with
 * equal parameters reuse it. The bundle comes from a model factory chosen by the original rule id,
 * with a dummy factory and a warning as fallback. The rule's legacy-message setting selects both
 * the error message pattern and the message form baked into the bundle.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.URuleId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.security.AbstractTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.language.models.security.Messages;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.StartsWithMatcher;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class NewTaintedDataRule extends CompositeRule {

  /**
   * Cached matchers bundle
   */
  private TaintedDataMatchersBundle _cachedMatchersBundle = null;
  /**
   * Parameters for which matchers bundle was cached
   */
  private ParameterizableMap _cachedParameters = null;

  public NewTaintedDataRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // The per-rule legacy-message setting picks between the older injection pattern and the
    // current pattern.
    if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId())) {
      return new String[] { Messages.JavaTaintedDataRule_INJECTION_OF_TO };
    } else {
      return new String[] { Messages.TaintedDataRule_MessagePattern };
    }
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // cut out matchers bundle initialization to a separate method to enable caching bundle
    return new NewTaintedDataRuleEnforcer(getMatchersBundle(params), params, this);
  }

  /**
   * Synchronized because the two cache fields are read and written together; the first call always
   * builds, since params.equals(null) is false. One entry is kept, so alternating parameter maps
   * rebuild each time. The legacy setting is read only on rebuild, so a cached bundle keeps the
   * value it was built with.
   */
  protected final synchronized TaintedDataMatchersBundle getMatchersBundle(ParameterizableMap params) {
    if (!params.equals(this._cachedParameters)) {
      AbstractTaintedDataModelFactory factory = getFactory();
      if (factory == null) {
        // A null factory does not fail the rule; the dummy instance is used in its place.
        Logger.INSTANCE.warn("Tainted data model factory is null, using dummy instance!");
        factory = AbstractTaintedDataModelFactory.DUMMY_INSTANCE;
      }

      boolean bLegacyMessage =
        FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId());
      this._cachedMatchersBundle = new TaintedDataMatchersBundle(params, factory, bLegacyMessage);
      this._cachedParameters = params;
    }
    return this._cachedMatchersBundle;
  }

  /**
   * Protected so subclasses can supply another factory; the lookup matches model keys that start
   * with the original rule id followed by '#', so an id R matches keys such as R#something.
   */
  protected AbstractTaintedDataModelFactory getFactory() {
    IRuleDescription ruleDescription = getRuleDescription();
    String sOriginalRuleId = URuleId.getOriginalRuleId(ruleDescription);

    return UModels.getTaintedDataModelFactory((ISimpleMatcher) new StartsWithMatcher(sOriginalRuleId + "#"));
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.TAINTED_DATA_RULE_SHOW_CAUSED_STATE_CHANGE_MESSAGE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.TAINTED_DATA_RULE_SHOW_ASSERTION_FAILS_MESSAGE;
  }

  @Override
  public IRulePostProcessor getRulePostProcessor() {
    // Duplicate violations are handled by the shared point-and-cause-message post-processor.
    return DuplicateHandler.POINT_CAUSE_MESSAGE;
  }

  @Override
  public String getTrackedVariablesMessage() {
    return Messages.TAINTED_DATA_RULE_VALUE;
  }

}
