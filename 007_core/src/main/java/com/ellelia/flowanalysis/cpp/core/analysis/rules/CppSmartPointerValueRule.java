/*
 * Describes the smart pointer value rule. It supplies one error message pattern, the cause and
 * point messages, and an enforcer built from the smart_pointers.xml model stream.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppSmartPointerValueRule extends CompositeRule {

  public CppSmartPointerValueRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String[] getErrorMessagePatterns()
  {
    return new String[] { Messages.SMART_POINTER_VALUE_MESSAGE };
  }

  public String getDefaultCauseMessage()
  {
    return Messages.SMART_POINTER_VALUE_CAUSE;
  }

  public String getDefaultPointMessage()
  {
    return Messages.SMART_POINTER_VALUE_POINT;
  }

  /**
   * Each call requests the model stream again and passes this rule as the descriptor, so the
   * enforcer formats pattern 0 from getErrorMessagePatterns.
   */
  public IRuleEnforcer getEnforcer( final ParameterizableMap params )
  {
    return new CppSmartPointerValueEnforcer( CppCSFARuleStrategy.getModelStream( "smart_pointers.xml" ), params, this );
  }

  @Override
  public DuplicateHandler getRulePostProcessor()
  {
    return DuplicateHandler.POINT_CAUSE;
  }

}
