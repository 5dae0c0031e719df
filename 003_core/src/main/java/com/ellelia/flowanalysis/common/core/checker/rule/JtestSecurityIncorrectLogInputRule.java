/*
 * Specializes the tainted-log-input rule for Java by supplying a parameter object whose
 * string-type matcher is the JavaStringMatcher singleton. All other behaviour is inherited from
 * AbstractSecurityIncorrectLogInputRule.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.JavaStringMatcher;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Provides a description for <b>tainted input to logging method</b> fault.
 * @documented
 */
public class JtestSecurityIncorrectLogInputRule extends AbstractSecurityIncorrectLogInputRule {

  public JtestSecurityIncorrectLogInputRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  protected AbstractSecurityIncorrectLogParams getRuleParams(ParameterizableMap params) {
    return new JtestSecuritySensitiveLogParams(params);
  }

  private static class JtestSecuritySensitiveLogParams extends AbstractSecurityIncorrectLogParams {

    public JtestSecuritySensitiveLogParams(ParameterizableMap params) {
      super(params);
    }

    @Override
    public ITypeMatcher<IModelType> createStringTypeMatcher() {
      // The raw ITypeMatcher cast converts the shared singleton to the ITypeMatcher<IModelType>
      // return type, which is an unchecked conversion.
      return (ITypeMatcher) JavaStringMatcher.INSTANCE;
    }
  }

}
