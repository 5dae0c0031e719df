package com.ellelia.flowanalysis.common.precondition.argument.presentation;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Renders types and method calls for one language; register an implementation per language ID
 * through UPresentation.setProvider.
 */
public interface IPreconditionPresentationProvider
{
  /**
   * Gets the presentation for type.
   *
   * @param type_p The type.
   * @return The type presentation.
   */
  public String getTypePresentation(IModelGeneralType type_p);

  /**
   * Gets the method call presentation.
   *
   * @param methodCall_p The method call.
   * @return The method call presentation.
   */
  public String getMethodCallPresentation(IMethodCall methodCall_p);

}
