/*
 * Declares the not-initialized-usage rule for C++. It supplies the point, cause and
 * tracked-variable messages and five error patterns. It builds an enforcer on each request from
 * the parameter map plus a model stream named "bd-pb-notinit-store.xml", obtained through
 * CppCSFARuleStrategy. The parameter map extends the base map with four boolean switches taken
 * from the test configuration. The duplicate post-processor is chosen from a global property.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class NotInitializedUsageRule extends CompositeRule {

  public NotInitializedUsageRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.NOT_INITIALIZED_USAGE_RULE_USAGE;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.NOT_INITIALIZED_USAGE_RULE_SOURCE;
  }

  @Override
  public String getTrackedVariablesMessage() {
    return Messages.NOT_INITIALIZED_USAGE_RULE_VALUE;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // A new array is built on every call, and its fixed order sets the index of each pattern, from
    // MESSAGE_1 at index 0 to MESSAGE_5 at index 4.
    return new String[]{
        Messages.NOT_INITIALIZED_USAGE_RULE_MESSAGE_1,
        Messages.NOT_INITIALIZED_USAGE_RULE_MESSAGE_2,
        Messages.NOT_INITIALIZED_USAGE_RULE_MESSAGE_3,
        Messages.NOT_INITIALIZED_USAGE_RULE_MESSAGE_4,
        Messages.NOT_INITIALIZED_USAGE_RULE_MESSAGE_5};
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap parameterizableMap) {
    // Each call creates a new enforcer. The model stream is fetched by resource name through
    // CppCSFARuleStrategy at that moment.
    return new CppNotInitializedUsageRuleEnforcer(parameterizableMap, this,
        CppCSFARuleStrategy.getModelStream("bd-pb-notinit-store.xml")); //$NON-NLS-1$
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    ParameterizableMap rpMap = super.getRuleParametersMap();
    // The four switches are read by these literal names and added to the map obtained from the
    // base class, which is then returned.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, rpMap, "reportIfConstParam"); //$NON-NLS-1$
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, rpMap, "reportIfPartialNoninitializedCopied"); //$NON-NLS-1$
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, rpMap, "reportOnPotentiallyNonInitArrayElement"); //$NON-NLS-1$
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, rpMap, "reportWhenNonInitStructureIsCopied"); //$NON-NLS-1$
    return rpMap;
  }

  @Override
  public IRulePostProcessor getRulePostProcessor() {
    // The global property is read on each call, so a change to reportOneViolationPerPoint affects
    // later calls. When it is on, POINT_MESSAGE is used; otherwise the handler also takes the
    // cause into account.
    return FAGlobalProperties.INSTANCE.reportOneViolationPerPoint() ? DuplicateHandler.POINT_MESSAGE : DuplicateHandler.POINT_CAUSE_MESSAGE;
  }
}
