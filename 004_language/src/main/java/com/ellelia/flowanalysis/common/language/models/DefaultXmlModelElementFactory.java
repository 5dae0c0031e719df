/*
 * Creates model types on first request, caches them by name, and builds method patterns that are
 * registered on their owning type. getMethod looks the type up through getType, so repeated calls
 * for one type name add patterns to the same cached type object.
 */
package com.ellelia.flowanalysis.common.language.models;

import java.util.HashMap;
import java.util.Map;

public class DefaultXmlModelElementFactory implements IXmlModelElementFactory
{
  private final Map<String, ModelType>  _types = new HashMap<>();

  @Override
  public ModelType getType( String typeName )
  {
    ModelType type = _types.get( typeName );
    if( type == null ) {
      // createType runs only on a cache miss, and its result is stored, so later calls return the
      // same object.
      type = createType( typeName );
      _types.put( typeName, type );
    }
    return type;
  }

  @Override
  public MatchedMethodPattern getMethod( String typeName,
                                          String methodName,
                                          boolean inSubclasses )
  {
    return getMethod( typeName, methodName, -1, inSubclasses );
  }

  @Override
  public MatchedMethodPattern getMethod( String typeName,
                                          String methodName,
                                          int parametersCount, // -1 for none or any.
                                          boolean inSubclasses )
  {
    if( typeName == null ) {
      // Without a type name the pattern is attached to no type and is never flagged as a
      // constructor.
      return new MatchedMethodPattern( methodName, parametersCount, inSubclasses, false );
    }

    // The cast requires createType to yield an XmlModelType, including in any subclass that
    // overrides it.
    XmlModelType type = (XmlModelType)getType( typeName );

    boolean bConstructor = UModels.isConstructor( type, methodName );
    MatchedMethodPattern method =
      new MatchedMethodPattern( methodName, parametersCount, inSubclasses, bConstructor );
    type.addMethod( method );
    return method;
  }

  protected ModelType createType( String sTypeName )
  {
    return UModels.createModelType( sTypeName );
  }
}
