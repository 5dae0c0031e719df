/*
 * Base for analyzer rules. It keeps the analyzer id, the rule description and an ordered map of
 * tracked-variables messages. getEnforcer() builds a parameter map, optionally adding the
 * "reportUnvalidatedViolations" test-config flag, and passes it to the subclass's getEnforcer.
 * Rule data gets a duplicate handler, chosen by default from a global preference, through
 * getRulePostProcessor.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandlerRuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.LinkedHashMap;

public abstract class Rule implements IRuleDescriptor {

  private final String _sAnalyzerId;
  private final IRuleDescription _ruleDescription;
  /**
   * A LinkedHashMap, so messages keep their insertion order.
   */
  private final LinkedHashMap<String, String> _trackedVariablesMessages;

  /**
   * @param sAnalyzerId         the id of analyzer responsible for this rule
   * @param ruleDescription     the description for this rule
   */
  protected Rule(String sAnalyzerId, IRuleDescription ruleDescription) {
    // Delegates to the other constructor and then adds the default entry.
    // getTrackedVariablesMessage runs here, before any subclass fields are initialized.
    this(sAnalyzerId, ruleDescription, new LinkedHashMap<String, String>());
    String sDefaultTrackedVariablesMessage = getTrackedVariablesMessage();
    if (sDefaultTrackedVariablesMessage != null) {
      _trackedVariablesMessages.put("Tracked variables", sDefaultTrackedVariablesMessage);
    }
  }

  /**
   * The map is used as given, not copied; getTrackedVariablesMessages returns this same instance,
   * so changes through it change the rule.
   */
  protected Rule(String sAnalyzerId,
    IRuleDescription ruleDescription,
    LinkedHashMap<String, String> trackedVariablesMessages) {
    _sAnalyzerId = sAnalyzerId;
    _ruleDescription = ruleDescription;
    _trackedVariablesMessages = trackedVariablesMessages;
  }

  @Override
  final public LinkedHashMap<String, String> getTrackedVariablesMessages() {
    return _trackedVariablesMessages;
  }

  @Override
  public IRuleDescription getRuleDescription() {
    return _ruleDescription;
  }

  @Override
  public String getAnalyzerId() {
    return _sAnalyzerId;
  }

  @Override
  public String getDefaultRuleAdditionalImportantPointMessage() {
    return null;
  }

  protected String getTrackedVariablesMessage() {
    return null;
  }

  @Override
  public String getDefaultCauseMessage() {
    return ""; //$NON-NLS-1$
  }

  @Override
  public String getDefaultPointMessage() {
    return ""; //$NON-NLS-1$
  }

  @Override
  public boolean usesViolationValidation() {
    return true;
  }

  @Override
  public IMethodInfoProvider getMethodInfoProvider() {
    return Configuration.getScopedMethodInfoProvider();
  }

  /**
   * Gets its parameters from getRuleParametersMap, which subclasses may extend.
   */
  public final IRuleEnforcer getEnforcer() {
    return getEnforcer(getRuleParametersMap());
  }

  public abstract IRuleEnforcer getEnforcer(ParameterizableMap params);

  protected ParameterizableMap getRuleParametersMap() {
    final ParameterizableMap result = new ParameterizableMap();
    // usesViolationValidation returns true by default, so the flag is added unless a subclass
    // overrides it to return false.
    if (usesViolationValidation())
      RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result,
        "reportUnvalidatedViolations");
    return result;
  }

  @Override
  public RuleEnforcerData<?> createNewRuleData() {
    // The handler comes from getRulePostProcessor, so subclass overrides of that method decide
    // duplicate handling here.
    return new DuplicateHandlerRuleEnforcerData(getRulePostProcessor());
  }

  public CompositeRule getAdditionalAnalyzer() {
    return null;
  }

  /**
   * Post-processor of rule data after rule is executed.
   * @return {@link IRulePostProcessor}
   */
  public IRulePostProcessor getRulePostProcessor() {
    // The preference is read on every call. When one violation per point is reported, duplicates
    // are merged by point only; otherwise they are merged by point and cause.
    return FAGlobalProperties.INSTANCE.reportOneViolationPerPoint() ?
      DuplicateHandler.POINT : DuplicateHandler.POINT_CAUSE;
  }

  @Override
  public int getDecriptorOrdinalNumber() {
    return 0;
  }
}
