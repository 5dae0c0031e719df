package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * Descriptor for null checker methods
 */
public class NullCheckerModelMethodDescriptor implements IModelDescriptor
{
  /**
   * Constructor.
   * 
   * @param resultOfTheReturnValue
   *        depends on the fact that this method cheks whethe nullcheck returns true or
   *        false statement
   */
  public NullCheckerModelMethodDescriptor( ModelAspectId aspect, boolean resultOfTheReturnValue )
  {
    _checkerResult = resultOfTheReturnValue;
    _aspect = aspect;
  }

  /**
   * @return Depends on the fact that this method cheks whethe nullcheck returns true or
   *         false statement
   */
  public boolean getCheckerResult()
  {
    return _checkerResult;
  }

  @Override
  public ModelAspectId getModelAspectId()
  {
    return _aspect;
  }

  @Override
  public IModelDescriptor merge( IModelDescriptor other, IModelMethod method )
    throws ModelRedefinitionException
  {
    // Any second definition for the same aspect and method is rejected; null-checker models never
    // merge.
    throw new ModelRedefinitionException( method, other, this );
  }

  private final boolean _checkerResult;
  private final ModelAspectId _aspect;
}
