/*
 * Fixes both hooks of ModelAspectInterpreter with values from the constructor, so every attribute
 * under the given name maps to the same aspect whatever its properties.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAspectInterpreter;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;

public class SimpleModelAspectInterpreter extends ModelAspectInterpreter
{

  private final ModelAspectId _aspect;
  private final String _sAttributeName;

  public SimpleModelAspectInterpreter(ModelAspectId aspect, String sAttributeName)
  {
    _aspect = aspect;
    _sAttributeName = sAttributeName;
  }

  @Override
  protected ModelAspectId getAspect(ModelAttribute attr)
  {
    // Ignores attr, so the aspect never depends on the attribute's properties.
    return _aspect;
  }

  @Override
  protected String getAttributeName()
  {
    return _sAttributeName;
  }

}
