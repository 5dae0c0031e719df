/*
 * Base descriptor whose merge refuses any redefinition, so subclasses that do not override merge
 * reject a second definition.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelMethod;

public abstract class AbstractModelDescriptor implements IModelDescriptor
{
  /**
   * {@inheritDoc}
   * Subclasses which support redefinitions should override this method.
   */
  @Override
  public IModelDescriptor merge( IModelDescriptor other, IModelMethod method )
    throws ModelRedefinitionException
  {
    // The exception gets the method, the incoming descriptor and this existing one, in that order.
    throw new ModelRedefinitionException( method, other, this );
  }

}
