/*
 * Pointer general type over an element type. Its name appends a star to the element name, and
 * deserialization replaces the instance with the element type's own pointer type.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;

public class CppPointerGeneralType extends CppBasePointerGeneralType {

  CppPointerGeneralType( IModelGeneralType elementType ) {
    super( elementType );
  }

  public CppPointerGeneralType ( final ILanguageElementCreationProcessor elementCreationProcessor, final String sKey ) {
    super( elementCreationProcessor, sKey );
  }

  public String getName() {
    IModelGeneralType elementType = getElementType();
    // No space is added after a pointer or reference element. "int" gives "int *", and "int *"
    // gives "int **".
    return elementType.getName() + (UModelGeneralType.isPointerOrByRef(elementType) ? "*" : " *");
  }

  public boolean isByRef() {
    return false;
  }

  public boolean isPointer() {
    return true;
  }

  // Java Serialization.
  protected Object readResolve() {
    return readResolveImpl();
  }

  
  public AbstractCppGeneralType readResolveImpl() {
    // Remove unnecessary indirection of PointerGeneralType.
    AbstractCppGeneralType result = (AbstractCppGeneralType)getElementType().getPointerType();
    
    // The deserialized size fills the canonical pointer's size only while it is -1. If the element
    // type yields no pointer type, null is returned.
    if( result != null && result.getSize() == -1 ) {
      result.setSize( getSize() );
    }

    return result;
  }

  private static final long serialVersionUID = 2106570696758812705L;

  public boolean isIntersectionType () {
    return false;
  }
}
