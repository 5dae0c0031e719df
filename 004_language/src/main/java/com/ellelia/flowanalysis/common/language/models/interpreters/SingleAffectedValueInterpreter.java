/*
 * Adds a check to SimpleModelAspectInterpreter: before the descriptor is built, at most one value
 * of the method may be affected, counting the parameters, the return value and this.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAspectInterpreter;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;

public class SingleAffectedValueInterpreter extends SimpleModelAspectInterpreter
{
  public SingleAffectedValueInterpreter(ModelAspectId aspect, String sAttributeName)
  {
    super(aspect, sAttributeName);
  }

  @Override
  protected ModelMethodDescriptor createMethodDescriptor(ModelAspectId aspect, 
                                                         ModelAspectInterpreter.AffectedElementsCollector affectedElements) throws ModelException
  {
    // Each parameter counts once, however many of its flags are set. Example: parameter 0 and the
    // return value both affected give 2, so a ModelException naming the method is thrown; zero
    // affected values pass.
    int affectedValues = 0;
    IMethodDescriptor.LValueDescriptor[] parametersDescriptors = affectedElements.getParametersDescriptors();
    for (int i = 0; i < parametersDescriptors.length; i++)
    {
      if (parametersDescriptors[i].areAnyAffected())
      {
        affectedValues++;
      }
    }
    if (affectedElements.getReturnedValueDescriptor().areAnyAffected())
    {
      affectedValues++;
    }
    if (affectedElements.getThisValueDescriptor().areAnyAffected())
    {
      affectedValues++;
    }
    if (affectedValues > 1)
    {
      throw new ModelException("More than one affected values found for method " + UModelMethod.getFullMethodName(getMethod(), true));
    }
    return super.createMethodDescriptor(aspect, affectedElements);
  }
}
