package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;

public abstract class AbstractTypeMatcher<A> implements ITypeMatcher<A>
{
  // Constants
  protected static final Object DEFAULT_MATCHING_OBJECT = new Object();

  // Fields
  // -----
  private boolean _bMatchSupertypes = true;

  /**
   * This special exception is thrown by
   * {@link #getMatchingObject(String)} when no match is found.
   */
  protected static class MatchNotFoundException extends Exception
  {
    private static final long serialVersionUID = 7815388525552849471L;

    /**
     * Constructs a new exception.
     */
    public MatchNotFoundException()
    {
    }
  }

  /**
   * Constructs a new simple matcher.
   *
   * @param bMatchSupertypes determine if also supertypes of the modeled type are considered for type matching
   */
  protected AbstractTypeMatcher( boolean bMatchSupertypes )
  {
    _bMatchSupertypes = bMatchSupertypes;
  }

  /**
   * Returns <code>false</code>.
   *
   * @see ITypeMatcher#matchPrimitive(String)
   */
  public boolean matchPrimitive( @SuppressWarnings( "unused" )
  String sPrimitiveTypeName )
  {
    return false;
  }

  /**
   * Returns associated value for specified qualified type name or (when
   * <code>null</code> is passed) returns object associated to primitive
   * types. Throws the special exception {@link MatchNotFoundException} when
   * specified name is not found in type patterns.
   *
   * @param sTypeQualifiedName
   *          the qualified name of the requested type; may be
   *          <code>null<code> in order to get object associated with primitive types
   * @return the object associated with the given type name
   * @throws MatchNotFoundException thrown if given type name is not recognized by this matcher
   */
  protected abstract A getMatchingObject( String sTypeQualifiedName )
  throws MatchNotFoundException;

  public boolean match( IModelType type )
  {
    return match( type, ITypeMatchListener.TRUE_LISTENER );
  }

  protected boolean match( IModelType type, ITypeMatchListener<A> typeMatchListener )
  {
    return getAssociatedObject( type, typeMatchListener ) != null;
  }

  /**
   * Returns the object associated with the provided type by this type matcher.
   *
   * @param type the type that should be matched
   * @return the object associated with the type, or <code>null</code> if there
   * is no match
   */
  public A getAssociatedObject( IModelType type )
  {
    return (A)getAssociatedObject( type, ITypeMatchListener.TRUE_LISTENER );
  }

  /**
   * Returns the object associated with the provided type by this type matcher.
   *
   * @param type               the type that should be matched
   * @param typeMatchListener <code>listener</code> may be{@link ITypeMatchListener#TRUE_LISTENER}
   * @return object associated with the type, or <code>null</code> if there is no match
   */
  protected A getAssociatedObject( IModelType type, ITypeMatchListener<A> typeMatchListener )
  {
    // A null type means primitive. A primitive result skips the listener and never checks
    // supertypes.
    if( type == null )
    {
      // use the match-any-primitive-type semantic
      try
      {
        return getMatchingObject( null );
      }
      catch( MatchNotFoundException ex )
      {
        return null;
      }
    }
    String sTypeQualifiedName = type.getFullyQualifiedName();
    try
    {
      Object result = getMatchingObject( sTypeQualifiedName );
      if( result != null )
      {
        // The flag true marks a direct match on the type itself; false in the loop below marks a
        // match through a supertype.
        A associatedObject = typeMatchListener.getTypeMatchingObject( result, true );
        if( associatedObject != null )
        {
          return associatedObject;
        }
      }

      // When supertype matching is off, only the exact type name can match.
      if( !_bMatchSupertypes )
      {
        return null;
      }

      /*
        * if no match has been found, the supertypes must be checked.
        */
      IModelType[] aSupertypes = type.getAllSupertypes();

      for( int i = 0; i < aSupertypes.length; i++ )
      {
        // A MatchNotFoundException from any supertype ends the whole search with null instead of
        // trying the rest.
        result = getMatchingObject( aSupertypes[ i ].getFullyQualifiedName() );
        if( result != null )
        {
          A foundedObject = typeMatchListener.getTypeMatchingObject( result, false );
          if( foundedObject != null )
          {
            return foundedObject;
          }
        }
      }
      return null;
    }
    catch( MatchNotFoundException ex )
    {
      return null;
    }
  }

  /**
   * Checks if type is matched by provided matcher object.
   * If specified type is not simple type, then simple class type will be retrieved
   * from provided argument <code>IModelGeneralType</code>.
   *
   * @param type General type that could contain simple class type
   * @param matcher Simple type matcher
   *
   * @return <code>true</code> if type is matched to specified type matcher
   */
  public static boolean matchSimpleType( IModelGeneralType type, ITypeMatcher matcher )
  {
    // Types that have no simple class type, such as primitives, never match.
    IModelType simpleType = type.getSimpleType();
    if( simpleType == null )
    {
      return false;
    }
    return matcher.match( simpleType );
  }
}
