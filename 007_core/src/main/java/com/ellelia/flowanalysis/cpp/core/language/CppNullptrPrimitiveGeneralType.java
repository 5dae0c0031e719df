/*
 * Primitive general type for nullptr_t with a fixed name and a hash code taken from that name. On
 * deserialization every copy is replaced by the shared CppLanguage.NULLPTR_TYPE. Only the size is
 * stored.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;

public class CppNullptrPrimitiveGeneralType extends CppPrimitiveGeneralType {

  private static final long serialVersionUID = 2070755067881618245L;
  
  public CppNullptrPrimitiveGeneralType(){
    super();
  }

  public CppNullptrPrimitiveGeneralType ( final ILanguageElementCreationProcessor elementCreationProcessor,
                                          final String sKey ) {
    super( elementCreationProcessor, sKey );
  }

  @Override
  public String getName () {
    return "nullptr_t";
  }

  @Override
  public int hashCode () {
    return getName().hashCode();
  }

  // On deserialization we want the singleton nullptr_t be equal to the one from the CppLanguage
  protected Object readResolve() {
    // -1 means the shared type's size is still unset. The first deserialized copy supplies it, and
    // later copies do not overwrite it.
    if( CppLanguage.NULLPTR_TYPE.getSize() == -1 ) {
      ((CppPrimitiveGeneralType)CppLanguage.NULLPTR_TYPE).setSize( getSize() );
    }
    return CppLanguage.NULLPTR_TYPE;
  }

  public void processElement ( final ILanguageElementProcessor languageElementProcessor ) {
    languageElementProcessor.processInt( "Size", getSize() );
  }
}
