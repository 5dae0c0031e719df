/*
 * Sets up the generic rule for incorrect log input for C++. It supplies a parameters object whose
 * string-type matcher is the shared CppStringMatcher instance.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractSecurityIncorrectLogInputRule;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.CppStringMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppSecurityIncorrectLogInputRule extends AbstractSecurityIncorrectLogInputRule {

  public CppSecurityIncorrectLogInputRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }
  
  
  @Override
  protected AbstractSecurityIncorrectLogParams getRuleParams(ParameterizableMap params) {
    return new CppSecurityIncorrectLogInputParams(params);
  }



  /**
   * Differs from the base parameters only in which matcher decides which types count as strings.
   */
  private static class CppSecurityIncorrectLogInputParams extends AbstractSecurityIncorrectLogParams {

    public CppSecurityIncorrectLogInputParams(ParameterizableMap params) {
      super(params);
    }

    public ITypeMatcher<IModelType> createStringTypeMatcher() {
      // The raw cast adapts the singleton to the generic return type; the same instance is
      // returned on every call.
      return (ITypeMatcher) CppStringMatcher.INSTANCE;
    }
    
  }
  
}
