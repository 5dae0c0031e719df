/*
 * Maps model types, general types, methods and fields onto counterparts supplied by a subclass,
 * which implements the four element-specific lookups. The final overloads dispatch a value on its
 * runtime type to those lookups and convert arrays slot by slot, so subclasses only define how one
 * element maps. Values of any other type are passed back unchanged.
 */
package com.ellelia.flowanalysis.common.language.models.util;

import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;

public abstract class AbstractModelElementsFinder
{
  public abstract IModelGeneralType lookup( IModelGeneralType original ) throws LanguageModelException;
  public abstract IModelType lookup( IModelType original ) throws LanguageModelException;
  public abstract IModelMethod lookup( IModelMethod original )
    throws LanguageModelException;
  public abstract IModelField lookup( IModelField original ) throws LanguageModelException;

  /**
   * IModelType is tested first, so an object that is both a type and a method or field goes to the
   * type lookup. An element that is none of the three is returned as given.
   */
  public final IModelElement lookup( IModelElement original ) throws LanguageModelException
  {
    if( original instanceof IModelType ){
      return lookup( (IModelType)original );
    }
    else if( original instanceof IModelMethod ){
      return lookup( (IModelMethod)original );
    }
    else if( original instanceof IModelField ){
      return lookup( (IModelField)original );
    }
    else{
      return original;
    }
  }

  /**
   * General types are tested before model elements. Any other object, null included, is returned
   * as given, since instanceof is false for null.
   */
  public final Object lookup( Object original ) throws LanguageModelException
  {
    if( original instanceof IModelGeneralType ){
      return lookup( (IModelGeneralType)original );
    } else if( original instanceof IModelElement ){
      return lookup( (IModelElement)original );
    } else{
      return original;
    }
  }

  /**
   * The result keeps the input's length and order. Each slot goes through the single-element
   * lookup, so a null slot is passed on as is.
   */
  public final IModelType[] lookup( IModelType[] aOriginalTypes )
    throws LanguageModelException
  {
    IModelType[] aResult = new IModelType[ aOriginalTypes.length ];
    for( int i=0; i<aOriginalTypes.length; ++i ){
      aResult[ i ] = lookup( aOriginalTypes[ i ] );
    }
    return aResult;
  }

  public final IModelGeneralType[] lookup( IModelGeneralType[] aOriginalTypes )
    throws LanguageModelException
  {
    IModelGeneralType[] aResult = new IModelGeneralType[ aOriginalTypes.length ];
    for( int i=0; i<aOriginalTypes.length; ++i ){
      aResult[ i ] = lookup( aOriginalTypes[ i ] );
    }
    return aResult;
  }

  public final IModelMethod[] lookup( IModelMethod[] aOriginalMethods )
    throws LanguageModelException
  {
    IModelMethod[] aResult = new IModelMethod[ aOriginalMethods.length ];
    for( int i=0; i<aOriginalMethods.length; ++i ){
      aResult[ i ] = lookup( aOriginalMethods[ i ] );
    }
    return aResult;
  }

  public final IModelField[] lookup( IModelField[] aOriginalFields )
    throws LanguageModelException
  {
    IModelField[] aModelFields = new IModelField[ aOriginalFields.length ];
    for( int i=0; i<aOriginalFields.length; ++i ){
      aModelFields[ i ] = lookup( aOriginalFields[ i ] );
    }
    return aModelFields;
  }
}
