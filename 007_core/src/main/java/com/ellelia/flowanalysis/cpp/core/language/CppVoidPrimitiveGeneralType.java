/*
 * Models the C++ void primitive: its name is always "void", its hash comes from that name, and
 * isVoid reports true. Deserialization yields the shared CppLanguage.VOID_TYPE rather than a new
 * object.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;

/**
 * Cpp void primitive type.
 */
public class CppVoidPrimitiveGeneralType extends CppPrimitiveGeneralType
{
  private static final long serialVersionUID = 2435220940814994621L;

  public CppVoidPrimitiveGeneralType()
  {
  }

  public CppVoidPrimitiveGeneralType( ILanguageElementCreationProcessor elementCreationProcessor, String sKey )
  {
    super( elementCreationProcessor, sKey );
  }

  @Override
  public String getName()
  {
    return "void";
  }

  @Override
  public int hashCode()
  {
    return getName().hashCode();
  }

  @Override
  public boolean isVoid()
  {
    return true;
  }

  /**
   * Returns the shared instance, first copying this object's size into it while its size is still
   * -1.
   */
  protected Object readResolve()
  {
    if( CppLanguage.VOID_TYPE.getSize()==-1)
    {
      ((CppPrimitiveGeneralType)CppLanguage.VOID_TYPE).setSize(getSize());
    }
    return CppLanguage.VOID_TYPE;
  }

  @Override
  public void processElement( ILanguageElementProcessor languageElementProcessor )
  {
    // Only the size goes to the processor, since the name is fixed.
    languageElementProcessor.processInt( "Size", getSize() );
  }
}
