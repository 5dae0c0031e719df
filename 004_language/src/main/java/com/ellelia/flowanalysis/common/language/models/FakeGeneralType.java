/*
 * Builds a general type that takes over another type's simple, array, primitive, reference and
 * pointer flags as of construction. Later changes to the original are not seen. A type parameter
 * is rejected with UnsupportedOperationException, and a null original fails on the first query.
 * The project is supplied afterwards through setProject.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;

public final class FakeGeneralType
  extends ModelGeneralType
  implements IFakeModelElement
{
  private static final long  serialVersionUID = 1L;

  private final boolean      _bSimple;
  private final boolean      _bArray;
  private final boolean      _bPrimitive;
  /**
   * Null until setProject; getLanguageDialect fails until then.
   */
  private IModelProject      _project         = null;
  private final boolean      _bReference;
  private final boolean      _bPointer;

  public FakeGeneralType( String                    name,
                          final IModelGeneralType   originalType,
                                IModelType          simpleType )
  {
    super( name, simpleType );

    // The check runs before any flag is read, so a type parameter is rejected before the other
    // queries.
    checkOriginalType( originalType );

    _bSimple   = originalType.isSimple();
    _bArray    = originalType.isArray();
    _bPrimitive = originalType.isPrimitive();
    _bReference = originalType.isReference();
    _bPointer   = originalType.isPointer();
  }

  @Override
  public ILanguageDialect getLanguageDialect()
  {
    // Delegates to the project, so setProject must have been called with a non-null project.
    return _project.getLanguageDialect();
  }

  @Override
  public IModelProject getProject()
  {
    return _project;
  }

  @Override
  public boolean isArray()
  {
    return _bArray;
  }

  @Override
  public boolean isByRef()
  {
    // Not copied from the original; always false.
    return false;
  }

  @Override
  public boolean isPointer()
  {
    return _bPointer;
  }

  @Override
  public boolean isPrimitive()
  {
    return _bPrimitive;
  }

  @Override
  public boolean isReference()
  {
    return _bReference;
  }

  @Override
  public boolean isSimple()
  {
    return _bSimple;
  }

  @Override
  public void setProject( IModelProject project )
  {
    _project = project;
  }

  private static void checkOriginalType( IModelGeneralType originalType )
  {
    if( originalType.isTypeParameter() ) {
      throw new UnsupportedOperationException();
    }
  }
}
