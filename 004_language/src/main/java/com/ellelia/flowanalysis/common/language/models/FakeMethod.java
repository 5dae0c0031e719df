/*
 * Method model whose return type, exception types and project are plain fields filled by setters
 * after construction; each is null until set. The constructor passes a parameter count of -1 to
 * ModelMethod.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;

public class FakeMethod
  extends ModelMethod
  implements IFakeModelElement
{
  private static final long  serialVersionUID  = 1L;

  private IModelProject      _project          = null;
  private IModelGeneralType[] _aExceptionGeneralTypes = null;
  private IModelGeneralType  _returnGeneralType = null;

  public FakeMethod( String               methodName,
                     boolean              isVirtual,
                     boolean              isConstructor,
                     String               signature )
  {
    // Unlike the other arguments, the parameter count is not supplied by the caller but fixed at
    // -1.
    super( methodName, -1, isVirtual, isConstructor, signature );
  }

  @Override
  public IModelGeneralType getReturnGeneralType()
  {
    return _returnGeneralType;
  }

  @Override
  public IModelGeneralType[] getExceptionGeneralTypes()
  {
    // Returns the stored array itself, so changes made by a caller are visible here.
    return _aExceptionGeneralTypes;
  }

  @Override
  public IModelProject getProject()
  {
    return _project;
  }

  @Override
  public void setProject( IModelProject project )
  {
    _project = project;
  }

  /**
   * @param returnGeneralType the returnType to set
   */
  public void setReturnGeneralType( IModelGeneralType returnGeneralType )
  {
    // Stored as given; a later call replaces it.
    _returnGeneralType = returnGeneralType;
  }

  /**
   * @param aExceptionGeneralTypes the exceptionTypes to set
   */
  public void setExceptionGeneralTypes( IModelGeneralType[] aExceptionGeneralTypes )
  {
    // Keeps the caller's array rather than a copy.
    _aExceptionGeneralTypes = aExceptionGeneralTypes;
  }
}
