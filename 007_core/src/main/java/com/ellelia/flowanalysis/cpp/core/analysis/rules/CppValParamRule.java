/*
 * Defines the C++ bad-parameter rule. The parent is built with the model loaded from
 * api-badparam.xml. The rule supplies its message patterns and default cause and point messages,
 * and it forces sensitive mode on whatever parameters are given.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppValParamRule extends CppParamAbstract {

  public CppValParamRule(String sApiId, IRuleDescription ruleDescription) {
    super(sApiId, ruleDescription, CppCSFARuleStrategy.getModelStream("api-badparam.xml"));
  }

  /**
   * Lists three bad-parameter message forms, followed by their GCC variants in the same order.
   */
  public String[] getErrorMessagePatterns() {
    return new String[] {
      Messages.BAD_PARAM_MESSAGE_1,
      Messages.BAD_PARAM_MESSAGE_2,
      Messages.BAD_PARAM_MESSAGE_3,
      Messages.BAD_PARAM_MESSAGE_1_GCC,
      Messages.BAD_PARAM_MESSAGE_2_GCC,
      Messages.BAD_PARAM_MESSAGE_3_GCC};
  }
  
  public String getDefaultCauseMessage() {
    return Messages.PathStart_POINT;
  }
  
  public String getDefaultPointMessage() {
    return Messages.BAD_PARAM_POINT;
  }

  @Override
  protected boolean isSensitiveModeEnabled(ParameterizableMap params) {
    //-- <valparam> rule is always enabled in the sensitive mode
    return true;
  }
}
