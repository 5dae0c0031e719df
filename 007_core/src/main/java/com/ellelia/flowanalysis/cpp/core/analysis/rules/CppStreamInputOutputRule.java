/*
 * Composite rule for C++ stream input/output, with a single message pattern and an enforcer
 * configured from the io_streams.xml stream model.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/** Class <b>CppStreamInputOutputRule</b> */
public class CppStreamInputOutputRule extends CompositeRule {

  /**
   * CppStreamInputOutputRule constructor.
   * 
   * @param ruleDescription RuleDescription
   */
  
  public CppStreamInputOutputRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  /**
   * Returns possible error messages.
   * 
   * @return possible error messages.
   */
  @Override
  public String[] getErrorMessagePatterns() {
    // Holds only one pattern, so enforcers of this rule can format index 0 alone.
    return new String[] {Messages.STREAMINOUT_MESSAGE};
  }

  /**
   * Returns rule enforcer.
   * 
   * @param params ParametrizableMap
   */
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Each call builds a new enforcer, passing the model stream from CppCSFARuleStrategy, the
    // parameters, and this rule as its descriptor.
    return new CppStreamInputOutputRuleEnforcer(CppCSFARuleStrategy.getModelStream("io_streams.xml"), params, this);
  }
}
