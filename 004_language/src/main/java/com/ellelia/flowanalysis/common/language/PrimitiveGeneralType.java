/*
 * Base for primitive types that fixes the shape queries (array, pointer, reference, simple, type
 * parameter, wildcard) to their primitive answers. It returns null for component, element and
 * simple types, and throws UnsupportedOperationException when asked to derive array, pointer or
 * by-ref types. Subclasses supply the name and the remaining members. The stored state is a size
 * and a cached unique key. processElement writes the size under "Size", which the processor
 * constructor reads back.
 */
package com.ellelia.flowanalysis.common.language;

import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.xtest.common.IConstants;

import java.io.Serializable;

public abstract class PrimitiveGeneralType implements IModelGeneralType, Serializable {
  private static final long serialVersionUID = 110169002585821724L;
  /**
   * A value of -1 means no size was set, and the no-argument constructor leaves it so until
   * setSize.
   */
  private int _size = -1;
  private String _sHashKey = null;

  public PrimitiveGeneralType() {
  }

  /**
   * The passed key is kept as the cached unique key, so it is not recalculated from class and
   * size.
   */
  public PrimitiveGeneralType( ILanguageElementCreationProcessor elementCreationProcessor, final String sKey ) {
    _size = elementCreationProcessor.getInteger( "Size" );
    _sHashKey = sKey;
  }

  @Override
  public IModelGeneralType getArrayType( int[] aDimensions ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType getByRefType() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType getComponentType() {
    return null;
  }

  @Override
  public int[] getDimensions() {
    return IConstants.EMPTY_INT_ARRAY;
  }

  @Override
  public final IModelGeneralType getElementType() {
    return null;
  }

  @Override
  public IModelGeneralType getPointerType() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelProject getProject() {
    return null;
  }

  @Override
  public final IModelType getSimpleType() {
    return null;
  }

  @Override
  public final boolean isArray() {
    return false;
  }

  @Override
  public final boolean isByRef() {
    return false;
  }

  @Override
  public final boolean isPointer() {
    return false;
  }

  @Override
  public final boolean isReference() {
    return false;
  }

  @Override
  public final boolean isPrimitive() {
    return true;
  }

  @Override
  public final boolean isSimple() {
    return false;
  }

  @Override
  public boolean isVoid() {
    return false;
  }

  @Override
  public final IModelGeneralType[] getTypeArguments() {
    // Type arguments are null rather than an empty array, so callers must check before iterating.
    return null;
  }

  @Override
  public final IModelTypeParameter getTypeParameter() {
    return null;
  }

  @Override
  public final boolean isTypeParameter() {
    return false;
  }

  @Override
  public final boolean isWildcard() {
    return false;
  }

  @Override
  public int getSize() {
    return _size;
  }

  /**
   * Changing the size after getUniqueKey has run leaves the cached key computed from the old size.
   */
  public void setSize( int size ) {
    _size = size;
  }

  public boolean isUnsigned() {
    // A purely textual check that is true only when the subclass name begins with "unsigned", e.g.
    // "unsigned int", while a name like "uint" gives false.
    return getName().startsWith( "unsigned" );
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public void processElement( final ILanguageElementProcessor languageElementProcessor ) {
    languageElementProcessor.processInt( "Size", _size );
  }

  @Override
  public final String getUniqueKey() {
    if( _sHashKey == null ) {
      _sHashKey = calculateUniqueKey();
    }
    return _sHashKey;
  }

  /**
   * Replaces the cached key directly, and the next getUniqueKey returns it as given.
   */
  public final void setUniqueKey( final String sKey ) {
    _sHashKey = sKey;
  }

  protected String calculateUniqueKey() {
    // The key combines the concrete class name with the size, so instances of the same subclass
    // and size share a key, while different subclasses give different inputs to the hash.
    final StringBuilder sb = new StringBuilder();
    sb.append( getClass().getName() );
    sb.append( LangKeyGenUtil.intToKey( _size ) );
    return LangKeyGenUtil.hashLanguageElement( sb.toString() );
  }

  @Override
  public boolean isIntersectionType(){
    return false;
  }
}
