/*
 * Specializes the sensitive-data logging rule for Java. It supplies a Java-specific report pattern
 * and a parameter object that matches strings with the shared JavaStringMatcher instance. The
 * checking itself is left to AbstractSecuritySensitiveLogRule.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.JavaStringMatcher;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Provides a description for <b>unsanitized input may contain confidential information</b>.
 * @documented
 */
public class JtestSecuritySensitiveLogRule extends AbstractSecuritySensitiveLogRule {

  public JtestSecuritySensitiveLogRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // This rule reports with exactly one pattern, the Jtest variant of the sensitive-log message.
    return new String[] {Messages.SECURITY_SENSLOG_MESSAGE_JTEST};
  }

  @Override
  protected AbstractSecuritySensitiveLogParams getRuleParams(ParameterizableMap params) {
    return new JtestSecuritySensitiveLogParams(params);
  }

  /**
   * Rule parameters that match Java string types.
   */
  private static class JtestSecuritySensitiveLogParams extends AbstractSecuritySensitiveLogParams {

    public JtestSecuritySensitiveLogParams(ParameterizableMap params) {
      super(params);
    }

    @Override
    public ITypeMatcher<IModelType> createStringTypeMatcher() {
      // The unchecked raw cast converts the singleton to the ITypeMatcher<IModelType> return type,
      // so every parameter object shares one matcher instance.
      return (ITypeMatcher) JavaStringMatcher.INSTANCE;
    }
  }

}
