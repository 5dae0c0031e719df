/*
 * Bad-parameter rule that runs the CppParamAbstract checks against an API model stream, by default
 * api-badparam.xml, and supplies its message patterns and point messages. The second constructor
 * lets subclasses pass another model, as CppBadReallocSizeRule does.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

/**
 * Checks for invalid parameter values in library/api calls. For example, size parameter for function
 * <i>memset(void *dest, int c, size_t count)</i>  can not have negative values.
 */
public class CppBadParamRule extends CppParamAbstract {

  public CppBadParamRule(String sAnalyzerId, IRuleDescription description) {
    this(sAnalyzerId, description, CppCSFARuleStrategy.getModelStream("api-badparam.xml")); //$NON-NLS-1$
  }
  
  public CppBadParamRule(String sAnalyzerId, IRuleDescription description, InputStream modelStream) {
    super(sAnalyzerId, description, modelStream);
  }
 
  @Override
  public String[] getErrorMessagePatterns() {
    // Six patterns: the three plain messages come first, then their GCC counterparts in the same
    // order.
    return new String[]{
        Messages.BAD_PARAM_MESSAGE_1,
        Messages.BAD_PARAM_MESSAGE_2,
        Messages.BAD_PARAM_MESSAGE_3,
        Messages.BAD_PARAM_MESSAGE_1_GCC,
        Messages.BAD_PARAM_MESSAGE_2_GCC,
        Messages.BAD_PARAM_MESSAGE_3_GCC
        };
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PathStart_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.BAD_PARAM_POINT;
  }

  @Override
  protected boolean isSensitiveModeEnabled(ParameterizableMap params) {
    return false;
  }
}
