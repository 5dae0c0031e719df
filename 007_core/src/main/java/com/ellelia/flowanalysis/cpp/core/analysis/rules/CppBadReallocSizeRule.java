/*
 * Reuses the bad-parameter checks with the api-realloc.xml model, and reports that the GCC
 * pattern-mode parameter is not used.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppBadReallocSizeRule extends CppBadParamRule {

  public CppBadReallocSizeRule(String sAnalyzerId, IRuleDescription description) {
    super(sAnalyzerId, description, CppCSFARuleStrategy.getModelStream("api-realloc.xml")); //$NON-NLS-1$
  }

  @Override
  protected boolean isGccPatternModeParameterUsed() {
    return false;
  }

}
