/*
 * Describes the C++ check on variadic argument handling: it lists the ten messages the check may
 * report, supplies default cause and point texts, and makes enforcers from one XML model. Its
 * parameter map is built once, with an added aggressiveMode flag taken from the test
 * configuration, and cached. The enforcer is an anonymous subclass whose descriptor is this rule.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.LinkedHashMap;

public class VarargsRule extends Rule {

  /**
   * Null until the first getRuleParametersMap call, then reused on every later call.
   */
  private ParameterizableMap _parametersMap = null;

  public VarargsRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    // The base class gets a new, empty, insertion-ordered map.
    super(sAnalyzerId, ruleDescription, new LinkedHashMap<>());
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] {
        Messages.VARARGS_MESSAGE_BAD_VA_START,
        Messages.VARARGS_MESSAGE_NO_INIT,
        Messages.VARARGS_MESSAGE_NO_TERM,
        Messages.VARARGS_MESSAGE_MULTIPLE_INIT,
        Messages.VARARGS_MESSAGE_START_TYPE_PROMOTION,
        Messages.VARARGS_MESSAGE_START_TYPE_REFERENCE,
        Messages.VARARGS_MESSAGE_START_NONTRIVIAL,
        Messages.VARARGS_MESSAGE_START_COPY_CONSTRUCTOR,
        Messages.VARARGS_MESSAGE_START_MOVE_CONSTRUCTOR,
        Messages.VARARGS_MESSAGE_START_DESTRUCTOR
        };
  }
  
  public String getDefaultCauseMessage(){
    return Messages.VARARGS_CAUSE;
  }
  
  public String getDefaultPointMessage() {
    return Messages.VARARGS_POINT;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Returning the cached map keeps the test configuration from being read again.
    if (_parametersMap != null) {
      return _parametersMap;
    }
    
    _parametersMap = super.getRuleParametersMap();
    
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "aggressiveMode");
    
    return _parametersMap;
  }
  
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // The enforcer is given only a stream and the parameters, so the anonymous subclass ties its
    // descriptor to this rule. Each call opens a new model stream.
    return new VarargsRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-varargs.xml"), params) {
      @Override
      public IRuleDescriptor getDescriptor() {
        return VarargsRule.this;
      }
    };
  }

}
