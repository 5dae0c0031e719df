/*
 * Builds the fallback text for types and method calls that UPresentation uses when no provider is
 * registered for a language id. A type is shown by its plain name. A method call is shown as a
 * name followed by its comma-separated parameter type names in parentheses.
 */
package com.ellelia.flowanalysis.common.precondition.argument.presentation;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.util.text.UString;

public class DefaultPreconditionPresentationProvider implements IPreconditionPresentationProvider
{
  /**
   * {@inheritDoc}
   */
  @Override
  public String getTypePresentation(IModelGeneralType type_p)
  {
    return type_p.getName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodCallPresentation(IMethodCall methodCall_p)
  {
    IModelMethod targetMethod = methodCall_p.getTargetMethod();
    StringBuilder signatureBuilder = new StringBuilder();
    // Calls without a target object get the full method name from UModelMethod. Calls on an object
    // keep the short name, e.g. foo(int, String).
    if(methodCall_p.getTargetObject() == null)
    {
      // No target object: use the full method name
      signatureBuilder.append(UModelMethod.getFullMethodName(targetMethod, true, true));
    }
    else
    {
      signatureBuilder.append(targetMethod.getName());
    }
    // Add parameter types:
    signatureBuilder.append("(");
    signatureBuilder.append(
        UString.concatenate(UModelMethod.toParameterGeneralTypeNames(targetMethod.getParameterGeneralTypes()), ", "));
    signatureBuilder.append(")");
    return signatureBuilder.toString();
  }

}
