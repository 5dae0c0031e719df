/*
 * Rule for modification of a string base: it reuses the parameterizable iterator rule's messages
 * and tracked-variable labels but builds CppModifiedBaseStringRuleEnforcer with the
 * "bd-co-strmod.xml" model.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules.iterators;

import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.cpp.core.analysis.rules.CppCSFARuleStrategy;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

public class CppStringBaseModificationRule extends ParameterizableCppIncorrectIteratorUsageRule {

  public CppStringBaseModificationRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // A new model stream is obtained on each call, so each enforcer gets its own stream.
    InputStream[] _modelUrls = { CppCSFARuleStrategy.getModelStream("bd-co-strmod.xml") };
    return new CppModifiedBaseStringRuleEnforcer(params, this, _modelUrls);
  }
}
